/*
 * Loads a static page for a StaticPageFragment. For a group page without a logged-in user, it
 * stops the spinner and shows a login message. Otherwise, for a positive pageId, it checks
 * SharedPreferences on the IO dispatcher for a cached copy and re-renders on Main if one exists.
 * It then always starts a network fetch and re-renders only when the returned "static_pages" array
 * differs from the fragment's current staticPages. Views are touched outside the IO block, so the
 * caller is expected to run it on the main thread.
 */
package app.ui.screens

import android.content.Context
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.auth.ResponseListener
import app.auth.UserService
import app.sync.ApiClient
import app.sync.ApiClient2
import app.utils.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

class StaticPageLoader(private val fragment: StaticPageFragment, private val pageId: Int) {

    suspend fun load() {
        val userService = UserService(fragment.activity)
        // Group pages need a signed-in user, so the fetch is skipped and the spinner is stopped.
        if (fragment.isGroup && !userService.isLoggedIn) {
            val swipe = fragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutPage)
            if (swipe != null) {
                swipe.isRefreshing = false
            }
            AppUtils.showMessage(fragment, fragment.getString(R.string.alert_chat_must_be_login))
        } else {
            // A pageId of 0 or less does nothing further: no cache check, no request, and the
            // spinner is left as it is.
            if (pageId > 0) {
                withContext(Dispatchers.IO) {
                    val activity = fragment.requireActivity()
                    // Each account slug gets its own preferences file, so cached pages from
                    // different accounts do not mix.
                    val prefs = activity.getSharedPreferences(StringBuilder().append("pages_").append(MKApp.instance!!.accountInfo.slug).toString(), Context.MODE_PRIVATE)
                    // Cache key example: a group page 7 with language "en" gives
                    // "groupstaticpage_7en", stored in the "pages_" + conference id preferences file.
                    val sb = StringBuilder().append(if (fragment.isGroup) "group" else "").append("staticpage_").append(pageId.toString())
                    val str3 = MKApp.instance!!.accountInfo.language
                    // Appending the language makes cached copies separate for each language of the
                    // same page.
                    val savedPage = prefs.getString(StringBuilder().append(sb.append(str3).toString()).toString(), null)
                    if (savedPage != null) {
                        // loadStaticPage works on the fragment's views, so the call is moved off
                        // the IO dispatcher.
                        withContext(Dispatchers.Main) {
                            StaticPageFragment.loadStaticPage(fragment)
                        }
                    }
                    // Proceed with network request regardless of cached page
                }
                val swipe = fragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutPage)
                // Posted for the same reason as in other fragments: the refreshing flag is applied
                // on the view's queue rather than right away.
                swipe?.post { fragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutPage)?.isRefreshing = true }
                fragment.pendingRequest = ApiClient2(fragment.activity).fetchStaticPage(pageId, fragment.isGroup, fragment.pages, object :
                    ResponseListener<JSONObject> {
                    override fun onSuccess(result: JSONObject?) {
                        val json = result as JSONObject?
                        fragment.pendingRequest = null
                        if (fragment.activity != null) {
                            fragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutPage)?.isRefreshing = false
                            var serverResp: String? = null
                            if (json != null) {
                                val pagesArray: JSONArray? = json.optJSONArray("static_pages")
                                serverResp = pagesArray?.toString()
                            }
                            // A null body leaves serverResp null, which never equals the
                            // staticPages string, so the page is reloaded. An identical array
                            // string skips the reload.
                            if (!serverResp.equals(fragment.staticPages.toString(), ignoreCase = false)) {
                                StaticPageFragment.loadStaticPage(fragment)
                            }
                        }
                    }

                    override fun onError(error: ApiClient.ApiResponse) {
                        fragment.pendingRequest = null
                        // The spinner is reset only while the fragment is still attached, because
                        // its view may already be gone.
                        if (fragment.activity != null) {
                            fragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutPage)?.isRefreshing = false
                        }
                    }
                })
            }
        }
    }
}
