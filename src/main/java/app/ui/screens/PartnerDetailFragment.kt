/*
 * Renders one partner's detail screen from the partner property. That property must be set before
 * the view is created, because onViewCreated dereferences it with !!. The screen fills in the
 * title, description and logo, hides each social button whose value is empty, and hides the whole
 * social row when all eight are empty. Each button gets a PartnerClickListener with its own mode.
 * When a link or booth is present, the screen reveals rows showing the link's host and the booth
 * label. Views come from a per-id cache cleared on view destruction and on pause. Last, the screen
 * launches PartnerUsersLoader and RelatedPartnersLoader.
 */
package app.ui.screens

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.lifecycleScope
import app.base.BaseFragment
import app.model.Partner
import app.sync.ImageLoader
import app.util.UiUtils
import kotlinx.coroutines.launch
import pl.mkonferencja.kikeevents.R
import java.util.Locale

internal class PartnerDetailFragment : BaseFragment() {

    /**
     * Read by PartnerClickListener when a button is tapped; it must be non-null by the time
     * onViewCreated runs.
     */
    var partner: Partner? = null

    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_partner_detail, container, false)
        setHasOptionsMenu(true)
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache?.clear()
    }

    /**
     * Same lookup as in FeedbackFragment: a hit reuses the stored View, and a miss, including a
     * stored null, searches the view tree again.
     */
    fun findCachedView(viewId: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var cachedView = viewCache!![viewId]
        if (cachedView == null) {
            cachedView = view?.findViewById(viewId)
            viewCache!![viewId] = cachedView
        }
        return cachedView
    }

    // returns 1 when the button was hidden, so callers can count hidden buttons
    fun hideIfEmpty(url: String?, imageButton: ImageButton): Int {
        // Null and "" both count as empty; whitespace-only text does not, so a button whose value
        // is "  " stays visible.
        if (url == null || url.isEmpty()) {
            imageButton.visibility = View.GONE
            return 1
        }
        return 0
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val p = this.partner!!

        (findCachedView(R.id.txtPartnerDetailsTitle) as TextView).text = p.name ?: ""
        val desc = (findCachedView(R.id.txtPartnerDetailsDescription) as TextView)

        // LinkMovementMethod is set on this view further down, so any link spans produced by
        // toSpannable respond to taps.
        if (p.description.isNullOrEmpty()) desc.visibility = View.GONE
        else desc.text = p.description?.let { UiUtils.toSpannable(it) } ?: ""

        // Example: a partner with only link and email set gets 0 for those two buttons and 1 for
        // the other six, so the sum is 6 and the row stays visible.
        val hiddenButtons = hideIfEmpty(p.socialFacebook, findCachedView(R.id.imageButtonFacebook) as AppCompatImageButton) +
                hideIfEmpty(p.socialTwitter, findCachedView(R.id.imageButtonTwitter) as AppCompatImageButton) +
                hideIfEmpty(p.link, findCachedView(R.id.imageButtonLink) as AppCompatImageButton) +
                hideIfEmpty(p.socialEmail, findCachedView(R.id.imageButtonEmail) as AppCompatImageButton) +
                hideIfEmpty(p.socialPhone, findCachedView(R.id.imageButtonPhone) as AppCompatImageButton) +
                hideIfEmpty(p.socialLinkedIn, findCachedView(R.id.imageButtonLinkedIn) as AppCompatImageButton) +
                hideIfEmpty(p.socialInstagram, findCachedView(R.id.imageButtonInstagram) as AppCompatImageButton) +
                hideIfEmpty(p.socialYouTube, findCachedView(R.id.imageButtonYoutube) as AppCompatImageButton)

        // all eight social buttons hidden: hide the whole row
        if (hiddenButtons == 8)
            (findCachedView(R.id.linearSocial) as LinearLayout).visibility = View.GONE

        (findCachedView(R.id.imageButtonFacebook) as AppCompatImageButton).setOnClickListener(
            PartnerClickListener(0, this)
        )
        (findCachedView(R.id.imageButtonTwitter) as AppCompatImageButton).setOnClickListener(
            PartnerClickListener(1, this)
        )
        (findCachedView(R.id.imageButtonLink) as AppCompatImageButton).setOnClickListener(
            PartnerClickListener(2, this)
        )
        (findCachedView(R.id.linearLink) as LinearLayout).setOnClickListener(
            PartnerClickListener(3, this)
        )
        (findCachedView(R.id.imageButtonEmail) as AppCompatImageButton).setOnClickListener(
            PartnerClickListener(4, this)
        )
        (findCachedView(R.id.imageButtonLinkedIn) as AppCompatImageButton).setOnClickListener(
            PartnerClickListener(5, this)
        )
        (findCachedView(R.id.imageButtonInstagram) as AppCompatImageButton).setOnClickListener(
            PartnerClickListener(6, this)
        )
        (findCachedView(R.id.imageButtonYoutube) as AppCompatImageButton).setOnClickListener(
            PartnerClickListener(7, this)
        )
        (findCachedView(R.id.imageButtonPhone) as AppCompatImageButton).setOnClickListener(
            PartnerClickListener(8, this)
        )

        ImageLoader.loadWithoutSizeMultiplier(
            findCachedView(R.id.imageViewLogoSmall) as ImageView,
            p.photo,
            R.drawable.rect_dash, false, false
        )

        (findCachedView(R.id.txtPartnerDetailsTitle) as TextView).movementMethod =
            LinkMovementMethod.getInstance()
        (findCachedView(R.id.txtPartnerDetailsTitle) as TextView).isClickable = true
        (findCachedView(R.id.txtPartnerDetailsDescription) as TextView).movementMethod =
            LinkMovementMethod.getInstance()
        (findCachedView(R.id.txtPartnerDetailsDescription) as TextView).isClickable = true
        if (!p.link.isNullOrEmpty()) {
            // show only the host part of the link
            val text = p.link.replace("https://", "").replace("http://", "")
            val pos = text.indexOf("/")
            val shortLink = if (pos > 0) text.substring(0, pos) else text
            (findCachedView(R.id.buttonConfLink) as TextView?)?.text = shortLink
            (findCachedView(R.id.linearLink) as LinearLayout?)?.setVisibility(View.VISIBLE)
        }

        // The booth text is the localized booth label, lowercased with the device locale, followed
        // by the booth value; a label "Booth" and booth "12" give "booth 12".
        if (!p.booth.isNullOrEmpty()) {
            (findCachedView(R.id.textViewBooth) as TextView?)?.let { view ->
                view.text = java.lang.String.format(
                    "%s %s",
                    getString(R.string.booth).lowercase(Locale.getDefault()),
                    p.booth
                )
            }
            (findCachedView(R.id.linearBooth) as LinearLayout?)?.setVisibility(View.VISIBLE)
        }

        // The two loaders run as separate coroutines in the fragment's lifecycle scope, so neither
        // waits for the other and both are cancelled when the fragment is destroyed.
        lifecycleScope.launch { PartnerUsersLoader(this@PartnerDetailFragment, p).load() }
        lifecycleScope.launch { RelatedPartnersLoader(this@PartnerDetailFragment, p).invokeSuspend() }
    }

    /**
     * Clearing the cache on pause forces fresh lookups after resume.
     */
    override fun onPauseHook() {
        viewCache?.clear()
    }
}
