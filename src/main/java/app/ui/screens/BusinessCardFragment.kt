/*
 * Shows the signed-in user's saved business cards in a swipe-to-refresh list and lets each card be
 * opened, shared, emailed, called or deleted. onViewCreated takes the repository from the app
 * singleton, builds the adapter with an action listener, wires the refresh gesture and two
 * buttons, then starts a first refreshCards. refreshCards shows the spinner, asks the repository
 * to sync, and on success reads repository.businessCards back into the shared businessCards list,
 * which the adapter and every position-based handler index into. Views come through
 * findCachedView, whose cache is emptied in onDestroyView and onPauseHook. Sharing writes vCard
 * 3.0 text to a temp file and sends it through a FileProvider content URI.
 */
package app.ui.screens

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.ContactAdapter2
import app.auth.ResponseListener
import app.auth.UserService
import app.base.BaseFragment
import app.model.Speaker2
import app.sync.ApiClient.ApiResponse
import app.sync.AppUtils
import app.sync.MeetingRepository
import app.util.callPhone
import app.util.isEmptyText
import app.util.sendEmail
import app.util.showAlert
import app.util.showDialog
import app.util.tintButton
import com.google.android.material.button.MaterialButton
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.BusinessCardActivity
import pl.elnobex.mkonferencja.activities.ProfileActivity
import java.io.FileWriter

class BusinessCardFragment : BaseFragment() {
    /**
     * Assigned in onViewCreated; until then every repository?. call does nothing.
     */
    internal var repository: MeetingRepository? = null
    private var adapter: ContactAdapter2? = null
    /**
     * Replaced with the repository's list after each successful sync and then handed to the
     * adapter, so adapter positions index straight into this list.
     */
    internal var businessCards: ArrayList<Speaker2>? = null
    /**
     * Created on the first lookup. A lookup that finds nothing stores null, and the next lookup
     * treats that null as a miss and searches the layout again.
     */
    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_business_card, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A later onCreateView inflates new views, so any cached entry would otherwise point into
        // the destroyed layout.
        viewCache?.clear()
    }

    // Looks up a view of the fragment's layout once and remembers it
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var v = viewCache?.get(id)
        if (v == null) {
            // Before onCreateView has returned or after the view is destroyed, this returns null
            // without caching anything.
            val root = view ?: return null
            v = root.findViewById(id)
            viewCache?.put(id, v)
        }
        return v
    }

    fun refreshCards() {
        // Without a login there is nothing to sync, so any running spinner is stopped and the
        // method returns; onResume is where the user is told to log in.
        if (!UserService(activity).isLoggedIn) {
            findCachedView(R.id.swipeRefreshLayoutBusinessCard)?.let { (it as SwipeRefreshLayout).setRefreshing(false) }
            return
        }
        findCachedView(R.id.swipeRefreshLayoutBusinessCard)?.let { layout ->
            layout.post(object : Runnable {
                override fun run() {
                    findCachedView(R.id.swipeRefreshLayoutBusinessCard)?.let { (it as SwipeRefreshLayout).setRefreshing(true) }
                }
            })
        }
        // Both callbacks return early once the fragment has no activity. Success reloads the list
        // from the repository; an error keeps the current list and only updates the empty label
        // and spinner.
        repository?.syncBusinessCards(object : ResponseListener<JSONObject> {
            override fun onSuccess(response_: JSONObject?) {
                val response = response_ as JSONObject?
                if (activity == null) return
                businessCards = repository?.businessCards
                // The empty-state text shows only when the synced list has zero cards, e.g. a size
                // of 0 makes it VISIBLE and a size of 3 makes it GONE.
                if (businessCards!!.size == 0) {
                    findCachedView(R.id.textViewEmptyBusinessCard)?.let { (it as TextView).visibility = View.VISIBLE }
                } else {
                    findCachedView(R.id.textViewEmptyBusinessCard)?.let { (it as TextView).visibility = View.GONE }
                }
                // The adapter gets the new list reference, then a full redraw, because the list
                // object itself may have been replaced.
                adapter?.items = businessCards
                adapter?.notifyDataSetChanged()

                findCachedView(R.id.swipeRefreshLayoutBusinessCard)?.let { (it as SwipeRefreshLayout).setRefreshing(false) }
            }

            override fun onError(error: ApiResponse) {
                if (activity == null) return
                if (businessCards!!.size == 0) {
                    findCachedView(R.id.textViewEmptyBusinessCard)?.let { (it as TextView).visibility = View.VISIBLE }
                } else {
                    findCachedView(R.id.textViewEmptyBusinessCard)?.let { (it as TextView).visibility = View.GONE }
                }
                findCachedView(R.id.swipeRefreshLayoutBusinessCard)?.let { (it as SwipeRefreshLayout).setRefreshing(false) }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so the alert appears again each time a logged-out user returns
        // to this screen.
        if (!UserService(activity).isLoggedIn) {
            val alertText = getString(R.string.alert_chat_must_be_login)
            showAlert(alertText)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The app singleton must already exist here; the !! throws otherwise.
        val app = MKApp.instance!!
        repository = app.logStore
        findCachedView(R.id.textViewEmptyBusinessCard)?.let { (it as TextView).setText(R.string.empty) }
        findCachedView(R.id.textViewEmptyBusinessCard)?.let { (it as TextView).visibility = View.GONE }
        // The cast throws if the layout has no view with this id.
        val recyclerView = findCachedView(R.id.recyclerViewBusinessCard) as RecyclerView
        recyclerView.addLinearSpaceDecoration()
        businessCards = repository?.businessCards
        val app2 = MKApp.instance!!
        val appConfig = app2.appConfig
        // The adapter's color comes from the app config when present, otherwise from the accent2
        // resource; the refresh spinner and edit button instead use the preferences' accent color,
        // falling back to black.
        var accentColor = 0
        if (appConfig != null) {
            accentColor = appConfig.accentColor
        } else {
            val app4 = MKApp.instance!!
            accentColor = ContextCompat.getColor(app4, R.color.accent2)
        }
        // Same list object as businessCards at this moment; later syncs reach the adapter through
        // its items property.
        val cache = businessCards
        val listener = object : ContactAdapter2.ContactActionListener {
            override fun onContactClick(view: View, position: Int) {
                // getOrNull makes a position outside the current list a no-op instead of a crash.
                val item = businessCards?.getOrNull(position)
                if (item != null) {
                    // displayRank is copied from rank before the card is passed on.
                    item.displayRank = item.rank
                    // The contact photo inside the tapped row is the shared element, named
                    // "gallery", for the transition into ProfileActivity, which receives the card
                    // as "object" with "isCard" set to true.
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        requireActivity(),
                        view.findViewById(R.id.imageViewContactPhoto),
                        "gallery"
                    )
                    val bundle = options.toBundle()
                    if (activity != null) {
                        val intent = Intent(activity!!, ProfileActivity::class.java)
                        intent.putExtra("object", item)
                        intent.putExtra("isCard", true)
                        startActivity(intent, bundle)
                        if (activity != null) {
                            activity!!.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                        }
                    }
                }
            }

            override fun onSaveClick(position: Int) {
                // Builds one vCard 3.0 entry with CRLF line ends; N is last;first and FN is "first
                // last". For firstName Jo and lastName Doe the file is Jo_Doe.vcf with N:Doe;Jo
                // and FN:Jo Doe. ORG, TITLE, TEL and EMAIL lines are written only when their field
                // is not empty.
                val card = businessCards!![position]
                val vcardFile = AppUtils.createTempFile(activity, "${card.firstName}_${card.lastName}.vcf")
                val writer = FileWriter(vcardFile)
                writer.write("BEGIN:VCARD\r\n")
                writer.write("VERSION:3.0\r\n")
                writer.write("N:${card.lastName};${card.firstName}\r\n")
                writer.write("FN:${card.firstName} ${card.lastName}\r\n")
                if (!isEmptyText(card.company)) writer.write("ORG:${card.company}\r\n")
                if (!isEmptyText(card.title)) writer.write("TITLE:${card.title}\r\n")
                if (!isEmptyText(card.phoneNumber)) writer.write("TEL;TYPE=WORK,VOICE:${card.phoneNumber}\r\n")
                if (!isEmptyText(card.socialEmail)) writer.write("EMAIL;TYPE=PREF,INTERNET:${card.socialEmail}\r\n")
                writer.write("END:VCARD\r\n")
                writer.close()
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    // The authority must match a FileProvider configured for the app; the content
                    // URI is what lets the chosen app read the temp file.
                    val uri = FileProvider.getUriForFile(requireActivity(), "pl.mkonferencja.kikeevents.provider", vcardFile)
                    type = "message/rfc822"
                    putExtra(Intent.EXTRA_STREAM, uri)
                }
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)), null)
            }

            override fun onEmailClick(position: Int) {
                // Any exception thrown while starting the email is caught and ignored.
                try {
                    this@BusinessCardFragment.sendEmail(businessCards!![position].socialEmail, "")
                } catch (e: Exception) {}
            }

            override fun onDeleteClick(position: Int) {
                // The removal action is passed as the positive handler, so it runs only when the
                // user confirms with yes.
                val positionListener = RemoveBusinessCardAction(this@BusinessCardFragment, position)
                this@BusinessCardFragment.showDialog(
                    message = getString(R.string.alert_business_card_delete),
                    negativeText = getString(R.string.no),
                    positiveText = getString(R.string.yes),
                    onPositive = positionListener
                )
            }

            override fun onPhoneClick(position: Int) {
                val phone = businessCards!![position].phoneNumber
                this@BusinessCardFragment.callPhone(phone)
            }
        }
        adapter = ContactAdapter2(accentColor, cache, listener)
        val recyclerView2 = findCachedView(R.id.recyclerViewBusinessCard) as RecyclerView
        recyclerView2.setAdapter(adapter)

        val swipeRefresh = findCachedView(R.id.swipeRefreshLayoutBusinessCard)
        if (swipeRefresh != null) {
            // The refresh spinner uses a single color from the preferences, or black when none are
            // available.
            val colorArr = IntArray(1)
            val appPrefs = getAppPrefs()
            colorArr[0] = appPrefs?.accentColor ?: Color.BLACK
            (swipeRefresh as SwipeRefreshLayout).setColorSchemeColors(*colorArr)
        }
        findCachedView(R.id.swipeRefreshLayoutBusinessCard)?.let { layout ->
            (layout as SwipeRefreshLayout).setOnRefreshListener(object :
                SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    refreshCards()
                }
            })
        }
        (findCachedView(R.id.buttonEditBusinessCard) as MaterialButton).setOnClickListener(
            CardClickListener(0, this)
        )
        val editButton = findCachedView(R.id.buttonEditBusinessCard) as MaterialButton
        val appPrefs2 = getAppPrefs()
        tintButton(editButton, appPrefs2?.accentColor ?: Color.BLACK)
        // The first sync starts as soon as the list and refresh gesture are wired.
        refreshCards()
        (findCachedView(R.id.buttonSaveBusinessCard) as MaterialButton).setOnClickListener(
            CardClickListener(1, this)
        )
    }

    /**
     * After a pause every lookup searches the layout again instead of using remembered views.
     */
    override fun onPauseHook() {
        viewCache?.clear()
    }

    // 0 opens the card editor, 1 shares all cards as one vCard file
    private class CardClickListener(
        private val action: Int,
        private val fragment: BusinessCardFragment
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            // Any action value other than 0 or 1 throws.
            when (action) {
                0 -> {
                    if (fragment.activity != null) {
                        val intent = Intent(fragment.activity!!, BusinessCardActivity::class.java)
                        fragment.startActivity(intent, null)
                        if (fragment.activity != null) {
                            fragment.activity!!.overridePendingTransition(
                                R.anim.slide_in_right,
                                R.anim.slide_from_center_to_left
                            )
                        }
                    }
                }
                1 -> {
                    val vcardFile = AppUtils.createTempFile(fragment.activity, "contacts.vcf")
                    val writer = FileWriter(vcardFile)
                    // Writes one BEGIN/END block per card into a single contacts.vcf, so three
                    // cards give three blocks in one file; a null list leaves the file with no
                    // entries.
                    fragment.businessCards?.forEach { card ->
                        writer.write("BEGIN:VCARD\r\n")
                        writer.write("VERSION:3.0\r\n")
                        writer.write("N:${card.lastName};${card.firstName}\r\n")
                        writer.write("FN:${card.firstName} ${card.lastName}\r\n")
                        if (!isEmptyText(card.company)) writer.write("ORG:${card.company}\r\n")
                        if (!isEmptyText(card.title)) writer.write("TITLE:${card.title}\r\n")
                        if (!isEmptyText(card.phoneNumber)) writer.write("TEL;TYPE=WORK,VOICE:${card.phoneNumber}\r\n")
                        if (!isEmptyText(card.socialEmail)) writer.write("EMAIL;TYPE=PREF,INTERNET:${card.socialEmail}\r\n")
                        writer.write("END:VCARD\r\n")
                    }
                    writer.close()
                    val shareIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        val uri = FileProvider.getUriForFile(fragment.requireActivity(), "pl.mkonferencja.kikeevents.provider", vcardFile)
                        type = "message/rfc822"
                        putExtra(Intent.EXTRA_STREAM, uri)
                    }
                    fragment.startActivity(Intent.createChooser(shareIntent, fragment.getString(R.string.share)), null)
                }
                else -> throw NullPointerException()
            }
        }
    }

    companion object {
        const val DEFAULT_POSITION = 0
    }
}
