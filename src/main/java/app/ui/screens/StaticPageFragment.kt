package app.ui.screens

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.base.BaseFragment
import app.sync.AppConfig
import app.sync.ImageLoader
import app.util.fadeIn
import app.util.fadeOut
import app.util.fromHtml
import app.util.isEmptyText
import app.util.jsonString
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.GalleryDetailActivity

/**
 * Displays content of a specific static page (text, image, video links).
 *
 * @property pageId Identifier of the static page to load.
 * @property pages Pages passed in on creation.
 * @property viewType View type; 1 hides the page title.
 * @property photoUrl URL of the page photo.
 * @property staticPages Pages read from the cached page data.
 * @property title Optional page title from navigation.
 * @property selectedPageId ID of specific page to show (from list selection)
 * @property isGroup Flag if page is part of a group
 */
class StaticPageFragment : BaseFragment() {

    var pageId = 0
    var pages: JSONArray? = null
    var viewType: Int = 0
    var photoUrl: String? = null
    var staticPages: JSONArray? = null
    var title: String? = null
    var containerId = 0
    var selectedPageId = 0 // -1 shows the page list when there are several pages
    var isGroup = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_static_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hidden at once (0 ms) so the empty layout is not seen; loadStaticPage fades it in over
        // 500 ms after filling it.
        requireView().findViewById<ScrollView>(R.id.scrollViewPage).fadeOut(0)

        // Hide the title for view type 1
        if (viewType == 1) {
            requireView().findViewById<TextView>(R.id.textViewPageTitle)?.visibility = View.GONE
        }

        // Lets links in the HTML content set below respond to taps.
        requireView().findViewById<TextView>(R.id.textViewPageDetail)?.movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<TextView>(R.id.textViewPageDetail)?.isClickable = true

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutPage).apply {
            // Pull-to-refresh stays off; the page is built only from locally stored data.
            isEnabled = false
        }
        // Both the image and the full-screen button open the same gallery.
        requireView().findViewById<ImageView>(R.id.imageViewPage).setOnClickListener { openGallery(this) }
        requireView().findViewById<ImageButton>(R.id.buttonPageImageFull).setOnClickListener { openGallery(this) }
        requireView().findViewById<ImageButton>(R.id.buttonPageImageFull).setColorFilter(Color.WHITE)


        // Runs after the view exists, because loadStaticPage reads and fills the fragment's views.
        lifecycleScope.launch {
            StaticPageLoader(this@StaticPageFragment, pageId).load()
        }

        // Apply dynamic primary (background) and accent (items) colors
        val appConfig: AppConfig? = getAppPrefs()
        if (appConfig != null) {
            view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutPage)?.setColorSchemeColors(appConfig.accentColor)
            requireView().findViewById<ConstraintLayout>(R.id.relativeLayoutPageImage).setBackgroundColor(appConfig.primaryColor)
            requireView().findViewById<LinearLayout>(R.id.linearPageTitle).setBackgroundColor(appConfig.primaryColor)
            val btn = requireView().findViewById<ImageButton>(R.id.buttonPageImageFull)
            // The single state {0} applies to every state. An alpha of 153 out of 255 gives 60%
            // opacity.
            btn.backgroundTintList = ColorStateList(
                arrayOf(intArrayOf(0)),
                intArrayOf(ColorUtils.setAlphaComponent(appConfig.primaryColor, 153)))
        }
    }

    companion object {
        /**
         * Reads the page only from SharedPreferences file "pages_<slug>". It does nothing if the
         * fragment is no longer attached.
         */
        fun loadStaticPage(fragment: StaticPageFragment) {
            if (fragment.activity == null) return
            val accountPrefs = fragment.requireActivity()
                .getSharedPreferences("pages_" + MKApp.instance!!.accountInfo.slug,
                    Context.MODE_PRIVATE)

            // gets a page stored locally
            // Determine cache key based on whether this is a group page
            val cacheKeyPrefix = if (fragment.isGroup) "group" else ""
            // For example, group page 12 uses "groupstaticpage_12" followed by the language, and a
            // non-group page uses "staticpage_12" followed by the language. Each language keeps its own
            // entry.
            val cachedKey = "${cacheKeyPrefix}staticpage_${fragment.pageId}${MKApp.instance!!.accountInfo.language}"
            // The stored value must be JSON object text; the constructor throws for a missing or
            // malformed entry.
            val pageJson = JSONObject(accountPrefs.getString(cachedKey, "")!!)
            
            // Try to get static_pages array first
            val staticPagesArray = pageJson.optJSONArray("static_pages")
            
            // Determine which page to load/display
            val staticPageObject: JSONObject?
            
            // Check if we need to show the list (multiple pages and no specific page selected)
            if (staticPagesArray != null && staticPagesArray.length() > 1 && fragment.selectedPageId == -1) {
                // Multiple pages, show list
                // Store pages first
                fragment.staticPages = staticPagesArray
                
                // Create and show StaticPageListFragment
                fragment.activity?.supportFragmentManager?.beginTransaction()?.apply {
                    // Order: enter, exit, pop enter, pop exit.
                    setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_right,
                        R.anim.slide_in_left,
                        R.anim.slide_out_left
                    )
                    
                    // The list gets this fragment's container, title and viewType, so it takes
                    // this fragment's place in the same slot.
                    val listFragment = StaticPageListFragment()
                    listFragment.pages = staticPagesArray
                    listFragment.title = fragment.title
                    listFragment.viewType = fragment.viewType
                    listFragment.pageId = fragment.pageId
                    listFragment.containerId = fragment.containerId
                    // No back-stack entry is added, so Back does not return to this fragment.
                    replace(fragment.containerId, listFragment, null)
                }?.commit()
                // Stops here so nothing is written into this fragment's views after it has been
                // replaced.
                return
            }
            
            // Single page or specific page selected
            if (staticPagesArray != null && staticPagesArray.length() > 1 && fragment.selectedPageId != -1) {
                // Multiple pages, but specific page requested; without a match the whole cached object is used
                staticPageObject = (0 until staticPagesArray.length()).asSequence()
                    .map { staticPagesArray.getJSONObject(it) }
                    .firstOrNull { it.optInt("id") == fragment.selectedPageId } ?: pageJson
            } else if (staticPagesArray != null && staticPagesArray.length() == 1) {
                // Single page in array
                staticPageObject = staticPagesArray[0] as? JSONObject
            } else {
                // Fall back to a single static_page object
                staticPageObject = pageJson.optJSONObject("static_page")
            }

            // Fades in even when no page object was found, leaving the layout mostly empty.
            fragment.view?.findViewById<ScrollView>(R.id.scrollViewPage)?.fadeIn(500)

            // Set the appropriate page view
            val staticPageViewType = staticPageObject?.optInt("viewType") ?: 0
            // A page viewType of 1 shows only the photo at full size. A missing page object gives
            // 0, the normal layout.
            if (staticPageViewType == 1) {
                // Hide the page layout, show only the full image
                fragment.view?.findViewById<ConstraintLayout>(R.id.relativeLayoutPageImage)?.visibility = View.GONE
                fragment.view?.findViewById<LinearLayout>(R.id.linearPageTitle)?.visibility = View.GONE
                fragment.view?.findViewById<TextView>(R.id.textViewPageDetail)?.visibility = View.GONE

                fragment.view?.findViewById<ImageView>(R.id.imageViewFull)?.visibility = View.VISIBLE
                // Stored on the fragment so the gallery can open this photo.
                fragment.photoUrl = jsonString(staticPageObject, "photo")

                fragment.view?.findViewById<ImageView>(R.id.imageViewFull)?.let {
                    ImageLoader.loadWithoutSizeMultiplier(it, fragment.photoUrl)
                }

                // Tapping the full image opens the gallery through GalleryOpenListener.
                fragment.view?.findViewById<ImageView>(R.id.imageViewFull)?.setOnClickListener(GalleryOpenListener(fragment))
            } else {
                // Show the page layout, hide the full image
                fragment.view?.findViewById<ConstraintLayout>(R.id.relativeLayoutPageImage)?.visibility = View.VISIBLE
                fragment.view?.findViewById<LinearLayout>(R.id.linearPageTitle)?.visibility = View.VISIBLE
                fragment.view?.findViewById<TextView>(R.id.textViewPageDetail)?.visibility = View.VISIBLE

                fragment.view?.findViewById<ImageView>(R.id.imageViewFull)?.visibility = View.GONE
                val staticPageTitle = jsonString(staticPageObject, "title")
                // The title is hidden when it matches the navigation title, to avoid showing it
                // twice. TextUtils.equals treats two nulls as equal.
                if (TextUtils.equals(staticPageTitle, fragment.title) || staticPageViewType == 1) {
                    fragment.view?.findViewById<TextView>(R.id.textViewPageTitle)?.visibility = View.GONE
                } else {
                    fragment.view?.findViewById<TextView>(R.id.textViewPageTitle)?.visibility = View.VISIBLE
                }
                // The text is set even when the title view is hidden.
                fragment.view?.findViewById<TextView>(R.id.textViewPageTitle)?.text = staticPageTitle
                fragment.photoUrl = jsonString(staticPageObject, "photo")

                // hide layout for image when empty
                if (!isEmptyText(fragment.photoUrl)) {
                    // The image block is shown only when the page has a photo URL.
                    fragment.view?.findViewById<ConstraintLayout>(R.id.relativeLayoutPageImage)?.visibility = View.VISIBLE
                } else {
                    fragment.view?.findViewById<ConstraintLayout>(R.id.relativeLayoutPageImage)?.visibility = View.GONE
                }
                fragment.view?.findViewById<ImageView>(R.id.imageViewPage)?.let {
                    ImageLoader.loadWithoutSizeMultiplier(it, fragment.photoUrl)
                }


                // Content arrives as HTML; links in it work through the movement method set in
                // onViewCreated.
                fragment.view?.findViewById<TextView>(R.id.textViewPageDetail)?.text =
                    fromHtml(jsonString(staticPageObject, "content"))


                // Show Play button if video url exist
                val videoUrl = jsonString(staticPageObject, "video")
                // With a video URL, both the play button and the image open it via ACTION_VIEW.
                // This replaces the gallery listener set on the image in onViewCreated.
                if (!TextUtils.isEmpty(videoUrl)) {
                    fragment.view?.findViewById<ImageButton>(R.id.imageButtonPagePlay)?.visibility = View.VISIBLE
                    fragment.view?.findViewById<ImageButton>(R.id.imageButtonPagePlay)?.setOnClickListener {
                        fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)))
                    }
                    fragment.view?.findViewById<ImageView>(R.id.imageViewPage)?.setOnClickListener {
                        fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)))
                    }
                }
            }
        }

        /**
         * A selectedPageId of -1 lets a multi-page entry open the page list. A pageType of 1 hides
         * the title.
         */
        fun newInstance(
            containerId: Int,
            pageTitle: String?,
            pageId: Int,
            pages: JSONArray?,
            pageType: Int,
            selectedPageId: Int,
            isGroup: Boolean
        ): StaticPageFragment {
            val staticPageFragment = StaticPageFragment()
            staticPageFragment.title = pageTitle
            staticPageFragment.pageId = pageId
            staticPageFragment.pages = pages
            staticPageFragment.viewType = pageType
            staticPageFragment.containerId = containerId
            staticPageFragment.selectedPageId = selectedPageId
            staticPageFragment.isGroup = isGroup

            return staticPageFragment
        }

        /**
         * Returns without action when the fragment is detached.
         */
        private fun openGallery(fragment: StaticPageFragment) {
            val extrasWriter = PhotoExtraWriter(fragment)
            val frag: Fragment = fragment
            if (frag.activity == null) return
            val intent = Intent(frag.requireActivity(), GalleryDetailActivity::class.java)



            // Extras are written before the activity starts so GalleryDetailActivity receives
            // them.
            extrasWriter.invoke(intent)
            fragment.startActivity(intent, null)
            // The new activity slides in while the current one uses R.anim.empty.
            fragment.activity?.overridePendingTransition(
                R.anim.slide_in_right,
                R.anim.empty)
        }
    }
}
