/*
 * Shows a speaker's profile from the Speaker passed in the "tag_speaker" extra: photo, name, title
 * and bio, contact and social buttons, and every agenda session the speaker is linked to in the
 * local database. onCreate first sends a local "CLEAR_SPEAKER_DETAILS" broadcast and only
 * registers its own receiver for that action at the end, so an earlier speaker screen still open
 * finishes while this one is not among the receivers of its own broadcast. When the speaker has a
 * nonzero user id, it resolves a chat Participant, fetching agenda data from the server if none is
 * stored, and shows chat, meeting and business-card buttons handled by SpeakerButtonListener.
 * onDestroy unregisters the receiver and cancels any request still running.
 */
package pl.elnobex.mkonferencja.activities

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.base.TransitionActivity
import app.adapters.AgendaAdapter.AgendaViewHolder
import app.ui.callbacks.OpenAgendaDetailAction
import app.ui.callbacks.SpeakerAgendaListener
import app.ui.callbacks.SpeakerIntentBuilder
import app.ui.callbacks.SpeakerIntentFiller
import app.ui.callbacks.SpeakerPhotoClickListener
import app.sync.ApiClient
import app.sync.ApiClient2
import app.sync.DatabaseHelper
import app.sync.DateFormats
import app.sync.ImageLoader
import app.auth.ResponseListener
import app.auth.UserService
import app.model.Participant
import app.model.Session
import app.model.Speaker

import common.helpers.view.ui.AppUtils

import java.util.Date

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.imageview.ShapeableImageView

import org.json.JSONArray
import org.json.JSONObject

import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

import unnamed.SpeakerSocialClickListener

class SpeakerActivity : TransitionActivity() {
    /**
     * Each of these properties has a getter, so every access runs a new findViewById on the
     * current layout; they are usable only after setContentView in onCreate.
     */
    private val toolbarSpeaker get() = findViewById<MaterialToolbar>(R.id.toolbarSpeaker)
    private val linearSpeakerTop get() = findViewById<LinearLayout>(R.id.linearSpeakerTop)
    private val cardViewSpeakerInfo get() = findViewById<MaterialCardView>(R.id.cardViewSpeakerInfo)
    private val imageViewSpeakerImage get() = findViewById<ShapeableImageView>(R.id.imageViewSpeakerImage)
    private val textViewSpeakerName get() = findViewById<TextView>(R.id.textViewSpeakerName)
    private val textViewSpeakerDetail get() = findViewById<TextView>(R.id.textViewSpeakerDetail)
    private val textViewSpeakerBio get() = findViewById<TextView>(R.id.textViewSpeakerBio)
    private val linearSpeakerAgenda get() = findViewById<LinearLayout>(R.id.linearSpeakerAgenda)
    private val viewUserActions get() = findViewById<LinearLayout>(R.id.viewUserActions)
    private val imageButtonFacebook get() = findViewById<FloatingActionButton>(R.id.imageButtonFacebook)
    private val imageButtonTwitter get() = findViewById<FloatingActionButton>(R.id.imageButtonTwitter)
    private val imageButtonLinkedIn get() = findViewById<FloatingActionButton>(R.id.imageButtonLinkedIn)
    private val imageButtonYoutube get() = findViewById<FloatingActionButton>(R.id.imageButtonYoutube)
    private val imageButtonInstagram get() = findViewById<FloatingActionButton>(R.id.imageButtonInstagram)
    private val imageButtonLink get() = findViewById<FloatingActionButton>(R.id.imageButtonLink)
    private val imageButtonEmail get() = findViewById<MaterialButton>(R.id.imageButtonEmail)
    private val imageButtonPhoneNumber get() = findViewById<MaterialButton>(R.id.imageButtonPhoneNumber)
    private val linearSocial get() = findViewById<LinearLayout>(R.id.linearSocial)
    private val fabNewChat get() = findViewById<FloatingActionButton>(R.id.fabNewChat)
    private val fabNewMeeting get() = findViewById<FloatingActionButton>(R.id.fabNewMeeting)
    private val fabNewCard get() = findViewById<FloatingActionButton>(R.id.fabNewCard)
    private val textViewProfileChat get() = findViewById<TextView>(R.id.textViewProfileChat)
    private val textViewProfileMeeting get() = findViewById<TextView>(R.id.textViewProfileMeeting)
    private val textViewProfileCard get() = findViewById<TextView>(R.id.textViewProfileCard)

    companion object {

        // Starts MeetingActivity with the speaker data put in by SpeakerIntentFiller, sliding in
        // from the right.
        fun openMeeting(activity: SpeakerActivity) {
            val intent = Intent(activity, MeetingActivity::class.java)
            SpeakerIntentFiller(activity).invoke(intent)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
        }

        fun openChat(activity: SpeakerActivity) {
            // Requires activity.speaker to be set, because the double-bang throws on null; the
            // speaker's user id is passed to the log call before ChatActivity is started.
            MKApp.instance!!.logManager.logEvent(14, 3, 2, activity.speaker!!.user)
            val intent = Intent(activity, ChatActivity::class.java)
            SpeakerIntentBuilder(activity).invoke(intent)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
        }

    }

    //region fields

    var speaker: Speaker? = null
    /**
     * Created in onCreate; SpeakerButtonListener reads its login state before running any action.
     */
    var userSession: UserService? = null
    /**
     * Participant for the speaker's user. It is filled from the database in onCreate and again
     * after a successful fetch, and stays null if the user id is 0 or both lookups find nothing.
     */
    var chat: Participant? = null
    /**
     * Holds the agenda fetch while it runs; it is set back to null in both callbacks and cancelled
     * in onDestroy.
     */
    private var pendingRequest: okhttp3.Call? = null
    /**
     * Zero serves as the "no user" value for speaker.user, as the first index when joining speaker
     * names, and as the value passed to AgendaViewHolder.
     */
    private val DEFAULT_ID = 0

    //endregion fields

    private val speakerReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Any later SpeakerActivity sends this action from its onCreate, so only one speaker
            // screen stays open at a time.
            finish()
        }
    }

    //region callback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speaker)
        // Sent before this instance registers its receiver, so only earlier speaker screens
        // receive it and close.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("CLEAR_SPEAKER_DETAILS"))

        userSession = UserService(this)

        toolbarSpeaker.setBackgroundColor(primaryColor)
        setSupportActionBar(toolbarSpeaker)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f
        title = ""

        linearSpeakerTop.setBackgroundColor(primaryColor)

        //region speaker

        speaker = intent.getSerializableExtra("tag_speaker") as? Speaker

        // hide card view if all elements are not filled
        speaker?.run {
            // The info card is hidden only when phone, email and description are all empty; if any
            // one has text, the card stays.
            if (TextUtils.isEmpty(socialPhone) && TextUtils.isEmpty(socialEmail) && TextUtils.isEmpty(description))
                cardViewSpeakerInfo.visibility = View.GONE

            // avatar
            imageViewSpeakerImage.also {
                // The tap handler is attached only when there is a photo, but the image is loaded
                // either way, so an empty photo shows the ic_no_avatar placeholder.
                if (AppUtils.hasText(photo)) it.setOnClickListener(SpeakerPhotoClickListener(this@SpeakerActivity, this))
            }.run { ImageLoader.load(this, photo, R.drawable.ic_no_avatar) }

            // speaker info
            textViewSpeakerName.text = AppUtils.fromHtml(if (AppUtils.hasText(name)) name else "")
            // Missing name or title is shown as an empty string instead of null.
            textViewSpeakerDetail.text = AppUtils.fromHtml(if (AppUtils.hasText(title)) title else "")
            textViewSpeakerBio.also {
                // A bio with text is rendered from HTML and made clickable through
                // LinkMovementMethod so its links open; without text the view is removed from
                // layout.
                if (AppUtils.hasText(description)) {
                    it.text = description?.let { text -> AppUtils.fromHtml(text) }
                    it.movementMethod = LinkMovementMethod.getInstance()
                    it.isClickable = true
                } else {
                    it.visibility = View.GONE
                }
            }

            // agenda
            MKApp.instance!!.dataStorage.run {
                // The WHERE on AIS.id_speaker keeps only items linked to this speaker, which makes
                // the first LEFT JOIN act like an inner join, while category, room and favorite
                // columns may be null. Ordering by start, then room name, then id gives the
                // chronological order the date-label loop below relies on.
                val cursor = readableDatabase.rawQuery("SELECT AI.id, AI.categoryId, AI.additionalSpeakers, AI.title, AI.descriptionText, AI.endD, AI.start, R.id AS roomId, R.name AS roomName, AF.id, " +
                        "AI.ratable, AI.showRate, AC.color, " +
                        "AI.askable, AC.name, " +
                        "AI.speakerType, R.color, R.textColor, AC.textColor, " +
                        "AI.hideDate, AI.latitude, AI.longitude, AI.highlighted, AI.amountLimit, AI.usedCounter, " +
                        "AI.canRegister, AI.participants, AI.amountLimitPerRegister, AI.highlightedColor, AI.photo, AI.showHighlightedLogoList, " +
                        "AI.groupIds, AI.agendaItemSpeakers, AI.streamType, AI.streamCode, AI.streamPassword, AI.chatRoomId, AI.version " +
                        "FROM AgendaItems AS AI " +
                        "LEFT JOIN AgendaItemsSpeakers as AIS ON AI.id = AIS.id_agendaItem " +
                        "LEFT JOIN AgendaCategories as AC ON AI.categoryId = AC.id " +
                        "LEFT JOIN Room AS R ON AI.roomId = R.id " +
                        "LEFT JOIN AgendaFavorites AS AF ON AF.idAgendaItem = AI.id " +
                        "WHERE AIS.id_speaker = ? " +
                        "ORDER BY AI.start, R.name, AI.id", arrayOf("" + speaker!!.id))
                val data = ArrayList<Session>()
                // On an empty result, moveToFirst leaves the cursor after the last row, so the
                // loop never runs and no agenda rows are added.
                cursor.moveToFirst()
                while (cursor.isAfterLast.not()) {
                    data.add(readAgendaItemDetailed(cursor))
                    cursor.moveToNext()
                }
                cursor.close()

                applyAgendaFavorites(data)

                // fill agenda from data
                val agendaLayout = linearSpeakerAgenda
                // Remembers the previous item's start so that one date label is added per day
                // instead of per item.
                var lastStartDate: Date? = null
                for (i in data.indices) {
                    val item = data[i] as Session
                    val linearLayout = LinearLayout(this@SpeakerActivity)
                    linearLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    linearLayout.orientation = LinearLayout.VERTICAL

                    // add date label if required
                    if (null == lastStartDate || AppUtils.isSameDay(lastStartDate, item.startDate).not()) {
                        val textView = View.inflate(this@SpeakerActivity, R.layout.text_date2, null) as TextView
                        // Converts the start time from milliseconds to whole seconds as an Int
                        // before formatting it in the conference time zone.
                        textView.text = DateFormats.formatTimestampInZone(timeZone, (item.startDate.time / 1000).toInt(), DateFormats.dayMonth, false)
                        linearLayout.addView(textView)
                    }
                    lastStartDate = item.startDate

                    // The "myAgendaItems" preference is read as a JSON array of item ids; if it is
                    // missing or does not parse, an empty array is used and no item is marked.
                    val myIds = try {
                        JSONArray(appConfig?.prefs?.getString("myAgendaItems", ""))
                    } catch (e: Exception) {
                        JSONArray()
                    }
                    // calculated fields
                    item.slug = DateFormats.formatTimestamp(timeZone, ((item.startDate?.time ?: 0L) / 1000).toInt(), DateFormats.timeOnly)
                    // imageUrl holds remaining places over the limit, with negatives clamped to 0.
                    // For example, a limit of 20 with 25 participants gives "0/20", and 5
                    // participants give "15/20".
                    item.imageUrl = (((item.maxParticipants - item.participantsCount).let { if (it < 0) 0 else it }).toString() + "/" + item.maxParticipants)
                    val id: Int = item.id
                    var found = false
                    for (i2 in 0 until myIds.length())
                        if (myIds.optInt(i2) == id) {
                            found = true
                            break
                        }
                    // live is true only when the item's id appears in the stored myAgendaItems
                    // array.
                    item.live = found

                    // item.track
                    item.track = ""
                    // Joins speaker names with ", " and puts no separator before index 0. For
                    // example, ["Ann", "Bo"] becomes "Ann, Bo".
                    for (j in item.speakersObjects.indices) {
                        if (j != DEFAULT_ID) item.track = item.track + ", "
                        item.track = item.track + item.speakersObjects[j].name
                    }

                    // view
                    @SuppressLint("InflateParams") val view = View.inflate(this@SpeakerActivity, R.layout.item_agenda_child, null)
                    // Each session gets its own holder bound to the inflated row; the row and a
                    // divider go into a vertical wrapper, which may also hold the date label, and
                    // the wrapper is appended to the agenda list.
                    val holder = AgendaViewHolder(view, primaryColor, accentColor, appConfig?.agendaType ?: 0, SpeakerAgendaListener(this@SpeakerActivity), DEFAULT_ID, OpenAgendaDetailAction(this@SpeakerActivity))
                    holder.bind(item, null)
                    linearLayout.addView(view)
                    linearLayout.addView(View.inflate(this@SpeakerActivity, R.layout.agenda_divider, null))
                    agendaLayout.addView(linearLayout)
                }
            }

            // color
            AppUtils.tintFab(imageButtonFacebook, primaryColor)
            AppUtils.tintFab(imageButtonTwitter, primaryColor)
            AppUtils.tintFab(imageButtonLinkedIn, primaryColor)
            AppUtils.tintFab(imageButtonYoutube, primaryColor)
            AppUtils.tintFab(imageButtonInstagram, primaryColor)
            AppUtils.tintFab(imageButtonLink, primaryColor)
            AppUtils.tintButton(imageButtonEmail, primaryColor)
            AppUtils.tintButton(imageButtonPhoneNumber, primaryColor)
            imageButtonEmail.setTextColor(primaryColor)
            imageButtonPhoneNumber.setTextColor(primaryColor)
            imageButtonEmail.text = socialEmail
            imageButtonPhoneNumber.text = socialPhone
            // Slot 0 of compoundDrawables is the start-side icon; the null-safe call skips buttons
            // without one and tints the icon to the primary color.
            imageButtonPhoneNumber.compoundDrawables[0]?.colorFilter = PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP)
            imageButtonEmail.compoundDrawables[0]?.colorFilter = PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP)

            // actions
            var count = 0
            if (AppUtils.isTextEmpty(socialFacebook)) {
                imageButtonFacebook.hide()
                count++
            }
            if (AppUtils.isTextEmpty(socialTwitter)) {
                imageButtonTwitter.hide()
                count++
            }
            if (AppUtils.isTextEmpty(socialEmail)) imageButtonEmail.visibility = View.GONE
            if (AppUtils.isTextEmpty(socialPhone)) imageButtonPhoneNumber.visibility = View.GONE
            if (AppUtils.isTextEmpty(socialLinkedIn)) {
                imageButtonLinkedIn.hide()
                count++
            }
            if (AppUtils.isTextEmpty(socialYouTube)) {
                imageButtonYoutube.hide()
                count++
            }
            if (AppUtils.isTextEmpty(socialInstagram)) {
                imageButtonInstagram.hide()
                count++
            }
            if (AppUtils.isTextEmpty(link)) {
                imageButtonLink.hide()
                count++
            }
            if (count == 6) linearSocial.visibility = View.GONE
            // Listeners are set on all eight buttons, hidden or not; each passes its own index,
            // from 0 to 7, with the speaker to SpeakerSocialClickListener.
            imageButtonFacebook.setOnClickListener(SpeakerSocialClickListener(0, this@SpeakerActivity, this))
            imageButtonTwitter.setOnClickListener(SpeakerSocialClickListener(1, this@SpeakerActivity, this))
            imageButtonEmail.setOnClickListener(SpeakerSocialClickListener(2, this@SpeakerActivity, this))
            imageButtonPhoneNumber.setOnClickListener(SpeakerSocialClickListener(3, this@SpeakerActivity, this))
            imageButtonLinkedIn.setOnClickListener(SpeakerSocialClickListener(4, this@SpeakerActivity, this))
            imageButtonYoutube.setOnClickListener(SpeakerSocialClickListener(5, this@SpeakerActivity, this))
            imageButtonInstagram.setOnClickListener(SpeakerSocialClickListener(6, this@SpeakerActivity, this))
            imageButtonLink.setOnClickListener(SpeakerSocialClickListener(7, this@SpeakerActivity, this))

            // The chat, meeting and card section is shown only for speakers linked to a user
            // account, meaning a user id other than 0.
            if (user != DEFAULT_ID) {
                // The local lookup comes first; the network fetch and progress dialog run only
                // when no Participant is stored yet.
                chat = DatabaseHelper.getParticipant(this@SpeakerActivity, user)
                if (null == chat) {
                    val client = ApiClient2(this@SpeakerActivity)
                    showProgressDialog(getString(R.string.in_progress))
                    pendingRequest = client.fetchAgenda(UserService.getGroupsArray(), object : ResponseListener<JSONObject> {
                        override fun onSuccess(`object`: JSONObject?) {
                            `object` as JSONObject
                            pendingRequest = null
                            dismissProgressDialog()
                            // The fetch is expected to store the participant, so the lookup is
                            // repeated; chat can still be null if the response did not include it.
                            chat = DatabaseHelper.getParticipant(this@SpeakerActivity, user)
                        }

                        override fun onError(error: ApiClient.ApiResponse) {
                            // On error, chat stays null and the dialog is closed.
                            dismissProgressDialog()
                            pendingRequest = null
                        }
                    })
                }

                // user actions
                viewUserActions.visibility = View.VISIBLE

                //region chat

                AppUtils.tintFab(fabNewChat, accentColor)
                // The index given to SpeakerButtonListener picks the action: 0 for chat, 1 for
                // meeting, 2 for business card. Each button and its label are hidden when the app
                // config has no menu item with the given id, and also when appConfig is null,
                // since the null-safe call then gives null.
                fabNewChat.setOnClickListener(SpeakerButtonListener(0, this@SpeakerActivity))
                if (null == appConfig?.findMenuItem(14)) {
                    fabNewChat.hide()
                    textViewProfileChat.visibility = View.GONE
                }

                //endregion chat

                //region meeting

                AppUtils.tintFab(fabNewMeeting, accentColor)
                fabNewMeeting.setOnClickListener(SpeakerButtonListener(1, this@SpeakerActivity))
                if (null == appConfig?.findMenuItem(23)) {
                    fabNewMeeting.hide()
                    textViewProfileMeeting.visibility = View.GONE
                }

                //endregion meeting

                //region business card

                AppUtils.tintFab(fabNewCard, accentColor)
                fabNewCard.setOnClickListener(SpeakerButtonListener(2, this@SpeakerActivity))
                if (null == appConfig?.findMenuItem(26)) {
                    fabNewCard.hide()
                    textViewProfileCard.visibility = View.GONE
                }

                //endregion business card
            }
        }

        //endregion speaker

        // observer
        LocalBroadcastManager.getInstance(this).registerReceiver(speakerReceiver, IntentFilter("CLEAR_SPEAKER_DETAILS"))
    }

    //endregion callback

    //region create menu

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The share item is hidden only when appConfig exists and module 105 is disabled; with no
        // appConfig it stays visible.
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_agenda_details, menu)
        appConfig?.run {
            if (isModuleEnabled(105).not()) menu.findItem(R.id.action_share).isVisible = false
        }
        return true
    }

    //endregion create menu

    //region destroy

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering matches the registration at the end of onCreate; cancelling the call stops
        // the fetch callbacks from touching a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(speakerReceiver)
        pendingRequest?.cancel()
        pendingRequest = null
    }

    //endregion destroy

    //region menu callback

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation uses finishAfterTransition so the shared-element transition runs in
            // reverse.
            android.R.id.home -> finishAfterTransition()

            R.id.action_share -> {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                // The shared text is the conference name and speaker name on separate lines,
                // followed by a blank line and the HTML-decoded description when there is one, for
                // example "Conf\nAnn\n\nBio text".
                var body = "${DatabaseHelper.getConference().name}\n${speaker?.name}"
                if (AppUtils.hasText(speaker?.description)) body = "$body\n\n${speaker?.description?.let { AppUtils.fromHtml(it) }}"
                intent.putExtra(Intent.EXTRA_TEXT, body)
                startActivity(Intent.createChooser(intent, getString(R.string.share)))
            }

            else -> return super.onOptionsItemSelected(item)
        }
        // Both handled items report the event as consumed; other items go to the superclass.
        return true
    }

    //endregion menu callback
}
