/*
 * Shows either the privacy policy or the regulations, chosen by the intent's "regulations" flag,
 * in one text view that has a pull-to-refresh wrapper. onCreate resolves the bar colors, reads the
 * intent extras and then calls loadPolicy; each swipe calls loadPolicy again. loadPolicy either
 * asks the server through userData or shows the intent's "text" extra at once. In both server
 * callbacks the text shown is read from the stored preferences, not from the response object.
 */
package pl.elnobex.mkonferencja.activities

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.util.AppUtils
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import app.base.BaseActivity
import pl.elnobex.mkonferencja.MKApp
import app.sync.ApiClient
import app.auth.ResponseListener
import app.auth.UserService

class PrivacyPolicyActivity : BaseActivity() {
    /**
     * Colors stay null until onCreate resolves them from the active group, then from appConfig,
     * then from color resources.
     */
    var toolbarColor: Int? = null
    var statusBarColor: Int? = null
    var groupAccentColor: Int? = null
    /**
     * Set from the intent's "text" extra before the first loadPolicy call; it is the fallback text
     * for the privacy policy only.
     */
    var policyText: String? = null
    /**
     * Must be set before loadPolicy runs, because it picks between fetchPrivacyPolicy and
     * fetchTerms.
     */
    var isRegulations = false

    /**
     * Requests the text from the server only when a slug is known and the server is either not
     * "secured" or the user is logged in. In every other case it shows the intent's "text" extra.
     * refreshEndpoints runs inside apply, so serverApiUrl is read after the refresh. Because &&
     * short-circuits, it runs only when the slug is non-null.
     */
    fun loadPolicy() {
        val userService = UserService(this)
        // Secured servers only serve the text to logged in users
        if (MKApp.instance!!.accountInfo.slug != null &&
                (!MKApp.instance!!.accountInfo.apply { refreshEndpoints() }.apiUrl.contains("secured") ||
                        userService.isLoggedIn())) {
            // findViewById can return null when the layout lacks the id, so every lookup here is
            // null-checked.
            val swipe = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutPP)
            if (swipe != null) {
                swipe.isRefreshing = true
            }
            if (!isRegulations) {
                MKApp.instance!!.userData.fetchPrivacyPolicy(object : ResponseListener<JSONObject> {
                    override fun onSuccess(resp: JSONObject?) {
                        val json = resp as JSONObject?
                        val policy = appConfig?.let { it.prefs.getString("PrivacyPolicy", "") }
                        if (!TextUtils.isEmpty(policy)) {
                            val textView = findViewById<TextView>(R.id.txtPrivacyPolicy)
                            if (textView != null) {
                                textView.setText(policy?.let { AppUtils.fromHtml(it) })
                            }
                        } else if (!TextUtils.isEmpty(policyText)) {
                            val textView = findViewById<TextView>(R.id.txtPrivacyPolicy)
                            if (textView != null) {
                                textView.setText(policyText?.let { AppUtils.fromHtml(it) })
                            }
                        }

                        val swipe = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutPP)
                        if (swipe != null) {
                            swipe.isRefreshing = false
                        }
                    }

                    // Errors take the same path as success, so a previously stored policy is still
                    // shown when the request fails.
                    override fun onError(error: ApiClient.ApiResponse) {
                        val policy = appConfig?.let { it.prefs.getString("PrivacyPolicy", "") }
                        if (!TextUtils.isEmpty(policy)) {
                            val textView = findViewById<TextView>(R.id.txtPrivacyPolicy)
                            if (textView != null) {
                                textView.setText(policy?.let { AppUtils.fromHtml(it) })
                            }
                        } else if (!TextUtils.isEmpty(policyText)) {
                            val textView = findViewById<TextView>(R.id.txtPrivacyPolicy)
                            if (textView != null) {
                                textView.setText(policyText?.let { AppUtils.fromHtml(it) })
                            }
                        }

                        val swipe = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutPP)
                        if (swipe != null) {
                            swipe.isRefreshing = false
                        }
                    }
                })
            } else {
                MKApp.instance!!.userData.fetchTerms(object : ResponseListener<JSONObject> {
                    override fun onSuccess(resp: JSONObject?) {
                        val json = resp as JSONObject?
                        val policy = appConfig?.let { it.prefs.getString("Regulations", "") }
                        val textView = findViewById<TextView>(R.id.txtPrivacyPolicy)
                        if (textView != null) {
                            textView.setText(policy?.let { AppUtils.fromHtml(it) })
                        }

                        val swipe = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutPP)
                        if (swipe != null) {
                            swipe.isRefreshing = false
                        }
                    }

                    override fun onError(error: ApiClient.ApiResponse) {
                        val policy = appConfig?.let { it.prefs.getString("Regulations", "") }
                        val textView = findViewById<TextView>(R.id.txtPrivacyPolicy)
                        if (textView != null) {
                            textView.setText(policy?.let { AppUtils.fromHtml(it) })
                        }

                        val swipe = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutPP)
                        if (swipe != null) {
                            swipe.isRefreshing = false
                        }
                    }
                })
            }
        } else {
            // Offline, unknown slug, or a secured server without login: the refresh indicator is
            // stopped and the intent text is shown directly; a null policyText clears the view.
            val swipe = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutPP)
            if (swipe != null) {
                swipe.isRefreshing = false
            }
            val textView = findViewById<TextView>(R.id.txtPrivacyPolicy)
            if (textView != null) {
                textView.setText(policyText?.let { AppUtils.fromHtml(it) })
            }
        }
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the slide animation replaces the default exit transition;
        // the Up button also goes through here.
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        val group = MKApp.instance!!.settings.activeGroup
        if (group != null) {
            var c1 = group.colorPrimary
            // A "#" is added only when missing, so "1A2B3C" and "#1A2B3C" both parse to the same
            // color; Color.parseColor throws IllegalArgumentException on any other malformed
            // value.
            toolbarColor = Color.parseColor((if (c1.contains("#")) "" else "#") + c1)
            c1 = group.colorPrimaryDark
            statusBarColor = Color.parseColor((if (c1.contains("#")) "" else "#") + c1)
            c1 = group.colorAccent
            groupAccentColor = Color.parseColor((if (c1.contains("#")) "" else "#") + c1)
        }
        // Each color falls back separately, so a group color that was parsed is never overwritten.
        if (statusBarColor == null) {
            statusBarColor = appConfig?.primaryDarkColor ?: ContextCompat.getColor(this@PrivacyPolicyActivity, R.color.primary)
        }
        if (toolbarColor == null) {
            toolbarColor = appConfig?.primaryColor ?: ContextCompat.getColor(this@PrivacyPolicyActivity, R.color.primary2)
        }
        if (groupAccentColor == null) {
            groupAccentColor = appConfig?.accentColor ?: ContextCompat.getColor(this@PrivacyPolicyActivity, R.color.accent2)
        }

        // Set status bar color
        window.statusBarColor = statusBarColor ?: Color.BLACK

        // Set action bar color
        if (supportActionBar != null) {
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(toolbarColor ?: Color.BLACK))
        }

        // Read before the first loadPolicy call below, which depends on it.
        isRegulations = intent.getBooleanExtra("regulations", false)
        if (isRegulations) {
            setTitle(R.string.menu_main_regulation)
        }
        val txtView = findViewById<TextView>(R.id.txtPrivacyPolicy)
        // LinkMovementMethod lets links in the HTML text respond to taps instead of being plain
        // text.
        txtView.movementMethod = LinkMovementMethod.getInstance()
        txtView.isClickable = true
        appConfig?.let {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutPP).setColorSchemeColors(
                    it.accentColor)
        }
        // The listener reads isRegulations and policyText when it fires, so the values set later
        // in onCreate are the ones it uses.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutPP).setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadPolicy()
            }
        })
        policyText = intent.getStringExtra("text")
        loadPolicy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
