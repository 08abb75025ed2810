/*
 * Shows one meeting received in the "meeting" extra: it looks up the other participant in the
 * local database, fills the participant card, and lays out place, time and status-dependent
 * buttons through showMeeting. showMeeting runs once from onCreate, and again whenever the edit
 * screen returns a changed meeting through meetingLauncher. Both that path and a successful status
 * change broadcast "refresh-meetings" so listeners can reload. The accept and reject dialogs hand
 * this activity to their action objects. sendMeetingStatus cancels the meeting's reminder alarm,
 * posts the new status, then sets RESULT_OK and closes. Chat goes through fetchRooms with a
 * MeetingPreviewCallback, and openChat needs user to be set.
 */
package pl.elnobex.mkonferencja.activities

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.imageview.ShapeableImageView
import app.base.BaseActivity
import app.core.main.callbacks.AcceptMeetingAction
import app.ui.callbacks.MeetingPreviewCallback
import app.ui.callbacks.PutReceiverExtrasAction
import app.core.main.callbacks.RejectMeetingAction
import app.model.Meeting
import app.model.Participant
import app.sync.ApiClient
import app.sync.DatabaseHelper
import app.sync.DateFormats
import app.sync.ImageLoader
import app.auth.ResponseListener
import app.auth.UserService
import common.helpers.android.ui.AppUtils
import org.json.JSONObject
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.receiver.AlarmReceiver
import pl.mkonferencja.kikeevents.R

class MeetingPreviewActivity : BaseActivity() {
    /**
     * The meeting on screen. It is replaced when the edit screen returns one, and
     * sendMeetingStatus asserts it is non-null.
     */
    var meeting: Meeting? = null
    /**
     * The other side of the meeting, loaded in onCreate. When it is null, onCreate shows a
     * placeholder avatar, but openChat asserts it is non-null.
     */
    var user: Participant? = null
    /**
     * Registered in onCreate, because registerForActivityResult must be called before the activity
     * reaches the STARTED state.
     */
    var meetingLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * The card's layout top margin, captured the first time a place is shown so that hiding the
     * place can restore it. It stays null if no place has been shown yet, and then the margin is
     * left as laid out.
     */
    private var defaultCardTopMargin: Int? = null

    val sessionManager by lazy { UserService(applicationContext) }
    /**
     * Throws if the application instance is not set yet.
     */
    val meetingRepository by lazy { MKApp.instance!!.logStore }

    /**
     * Every close plays the slide-out animation, including the close from the home button and
     * after a successful status update.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meeting_preview)

        // A changed meeting from the edit screen replaces the current one and is rendered again. A
        // cancelled result, or one without a usable "meeting" extra, leaves the screen unchanged.
        meetingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data

                if (data != null) {
                    // The safe cast turns a missing or wrongly typed extra into null instead of
                    // throwing.
                    val selected = data.getSerializableExtra("meeting") as? Meeting

                    if (selected != null) {
                        meeting = selected

                        showMeeting(meeting)

                        // Tells other screens listening on the local broadcast manager that
                        // meeting data changed.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("refresh-meetings"))
                    }
                }
            }
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        val currentUser = sessionManager.userProfile

        // Yields null when the extra is absent, and throws ClassCastException if it holds another
        // type.
        meeting = intent.getSerializableExtra("meeting") as Meeting?

        // The participant shown is the other side of the meeting
        val otherUserId: Int = if (meeting?.createdBy == currentUser?.id) {
            meeting?.invited ?: 0
        } else {
            meeting?.createdBy ?: 0
        }

        user = DatabaseHelper.getParticipant(this, otherUserId)
        // Attaches the participant to the meeting object, so the meeting later put into the edit
        // intent carries it.
        meeting?.participant = user

        AppUtils.tintButton(findViewById(R.id.buttonMeetingReject), ContextCompat.getColor(this, R.color.red))
        AppUtils.tintButton(findViewById(R.id.buttonMeetingEdit), ContextCompat.getColor(this, R.color.blue))
        AppUtils.tintButton(findViewById(R.id.buttonMeetingAccept), ContextCompat.getColor(this, R.color.green))
        // The chat button uses the configured accent color, or black when there is no config.
        AppUtils.tintImageButton(findViewById(R.id.imageButtonChat), appConfig?.accentColor ?: Color.BLACK)

        findViewById<ShapeableImageView>(R.id.imageViewMeetingUserAvatar)?.setOnClickListener {
            // The avatar is the shared element named "gallery" for the profile screen transition.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, findViewById<ShapeableImageView>(R.id.imageViewMeetingUserAvatar), "gallery")
            val bundle = options.toBundle()
            val profileIntent = Intent(this, ProfileActivity::class.java)
            profileIntent.putExtra("object", user)
            startActivity(profileIntent, bundle)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
        }
        findViewById<ImageButton>(R.id.imageButtonChat).setOnClickListener {
            // A non-empty curfew warning blocks the chat and is shown instead. Only after that is
            // the login checked.
            val message = appConfig?.getCurfewWarning(applicationContext, 2)

            if (!TextUtils.isEmpty(message)) {
                AppUtils.showMessage(this, message ?: "")
            } else if (sessionManager.userProfile == null) {
                AppUtils.showMessage(this, getString(R.string.alert_chat_must_be_login))
            } else {
                showProgress(R.string.loading)
                // A progress dialog is shown while the rooms are fetched, and the result goes to
                // MeetingPreviewCallback.
                MKApp.instance!!.eventDatabase.fetchRooms(UserService.getGroupsArray(), MeetingPreviewCallback(this))
            }
        }
        findViewById<MaterialButton>(R.id.buttonMeetingEdit)?.setOnClickListener {
            val editIntent = Intent(this, MeetingActivity::class.java)
            editIntent.putExtra("meeting", meeting)
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, findViewById<ShapeableImageView>(R.id.imageViewMeetingUserAvatar), "gallery")
            meetingLauncher?.launch(editIntent, options)
        }
        findViewById<MaterialButton>(R.id.buttonMeetingReject)?.setOnClickListener {
            // For an accepted meeting (status 1) this button cancels it, so the confirmation text
            // differs from a plain rejection.
            val message = getString(if (meeting?.meetingStatus == 1) R.string.dialog_cancel_meeting else R.string.dialog_reject_meeting)
            AppUtils.showDialog(this, message = message, negativeText = getString(R.string.no),
                    positiveText = getString(R.string.yes), positiveAction = RejectMeetingAction(this))
        }
        findViewById<MaterialButton>(R.id.buttonMeetingAccept)?.setOnClickListener {
            AppUtils.showDialog(this, message = getString(R.string.dialog_accept_meeting), negativeText = getString(R.string.no),
                    positiveText = getString(R.string.yes), positiveAction = AcceptMeetingAction(this))
        }

        val participant = user
        if (participant != null) {
            findViewById<TextView>(R.id.textViewMeetingUserName)?.text =
                    if (AppUtils.hasText(participant.firstName)) "${participant.firstName} ${participant.lastName}" else participant.nick

            if (AppUtils.isEmptyText(participant.description())) {
                findViewById<TextView>(R.id.textViewMeetingUserDescription)?.visibility = View.GONE
            }
            else {
                findViewById<TextView>(R.id.textViewMeetingUserDescription)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.textViewMeetingUserDescription)?.text = participant.description()
            }

            findViewById<ShapeableImageView>(R.id.imageViewMeetingUserAvatar)?.tag = participant.photo
            // A grey filter marks a missing photo, while ImageLoader still falls back to the
            // no-avatar drawable.
            if (TextUtils.isEmpty(participant.photo)) {
                findViewById<ShapeableImageView>(R.id.imageViewMeetingUserAvatar)?.setColorFilter(Color.LTGRAY)
            } else {
                findViewById<ShapeableImageView>(R.id.imageViewMeetingUserAvatar)?.clearColorFilter()
            }


            ImageLoader.load(findViewById(R.id.imageViewMeetingUserAvatar), participant.photo, R.drawable.ic_no_avatar)
        } else {
            findViewById<TextView>(R.id.textViewMeetingUserDescription)?.visibility = View.GONE

            findViewById<ShapeableImageView>(R.id.imageViewMeetingUserAvatar)?.setColorFilter(Color.LTGRAY)
            findViewById<ShapeableImageView>(R.id.imageViewMeetingUserAvatar)?.setImageResource(R.drawable.ic_no_avatar)
        }

        showMeeting(meeting)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    fun showMeeting(meeting: Meeting?) {
        if (meeting == null) return

        // A place counts as present only when its code is non-empty, so both a null place and a
        // place with an empty code take the hidden branch.
        val place = meetingRepository.dbHelper.findPlace(meeting.placeId)

        if (TextUtils.isEmpty(place?.code) == false) {
            findViewById<TextView>(R.id.textViewMeetingPlace)?.apply {
                text = place?.title ?: ""
            }

            // The place code is passed to ImageLoader as the image source.
            ImageLoader.loadWithoutSizeMultiplier(findViewById(R.id.imageViewMeetingPhoto), place?.code)

            (findViewById<MaterialCardView>(R.id.cardViewMeetingPreview)?.layoutParams as RelativeLayout.LayoutParams).apply {
                // Captures the layout's original margin only once, so a repeat call does not
                // overwrite it with the 120dp value.
                if (defaultCardTopMargin == null) defaultCardTopMargin = topMargin
                // Pushes the card down to leave room for the place photo above it.
                topMargin = AppUtils.dp(120)
            }.let {
                findViewById<MaterialCardView>(R.id.cardViewMeetingPreview)?.layoutParams = it
            }

            findViewById<ImageView>(R.id.imageViewMeetingPhoto)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.textViewMeetingPlace)?.visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.imageViewMeetingPhoto)?.visibility = View.GONE
            findViewById<TextView>(R.id.textViewMeetingPlace)?.visibility = View.GONE

            val margin = defaultCardTopMargin
            // Restores the margin only if it was changed earlier in this activity.
            if (margin != null) {
                (findViewById<MaterialCardView>(R.id.cardViewMeetingPreview)?.layoutParams as RelativeLayout.LayoutParams).apply {
                    topMargin = margin
                }.let {
                    findViewById<MaterialCardView>(R.id.cardViewMeetingPreview)?.layoutParams = it
                }
            }
        }

        // Shows "-" when the place lookup returns nothing.
        findViewById<TextView>(R.id.textViewMeetingPreviewPlace)?.text = place?.title ?: "-"
        // Formats the meeting as weekday and date, then start and end times, all in the configured
        // timezone.
        findViewById<TextView>(R.id.textViewMeetingPreviewDate)?.text = "${DateFormats.formatTimestamp(appConfig?.timezone, meeting.start, DateFormats.weekdayDate)}, ${DateFormats.formatTimestamp(appConfig?.timezone, meeting.start, DateFormats.timeOnly)} - ${DateFormats.formatTimestamp(appConfig?.timezone, meeting.end, DateFormats.timeOnly)}"
        findViewById<TextView>(R.id.textViewMeetingPreviewDescription)?.text = meeting.description

        // Resets all three buttons to visible first, because this method also runs again after an
        // edit and each status branch below only changes some of them.
        findViewById<MaterialButton>(R.id.buttonMeetingAccept)?.visibility = View.VISIBLE
        findViewById<MaterialButton>(R.id.buttonMeetingEdit)?.visibility = View.VISIBLE
        findViewById<MaterialButton>(R.id.buttonMeetingReject)?.visibility = View.VISIBLE

        // Status 1 shows the meeting_accept text, 3 shows meeting_reject, and 4 shows
        // meeting_canceled. Any other value is treated as pending and depends on whose answer is
        // awaited.
        when (meeting.meetingStatus) {
            1 -> {
                findViewById<TextView>(R.id.textViewMeetingPreviewStatus)?.setText(R.string.meeting_accept)
                findViewById<TextView>(R.id.textViewMeetingPreviewStatus)?.setTextColor(ContextCompat.getColor(this, R.color.green))

                findViewById<MaterialButton>(R.id.buttonMeetingAccept)?.visibility = View.INVISIBLE
                findViewById<MaterialButton>(R.id.buttonMeetingEdit)?.visibility = View.INVISIBLE
                findViewById<MaterialButton>(R.id.buttonMeetingReject)?.visibility = View.VISIBLE

                findViewById<MaterialButton>(R.id.buttonMeetingReject)?.setText(R.string.cancel)
            }

            3 -> {
                findViewById<TextView>(R.id.textViewMeetingPreviewStatus)?.setText(R.string.meeting_reject)
                findViewById<TextView>(R.id.textViewMeetingPreviewStatus)?.setTextColor(ContextCompat.getColor(this, R.color.red))

                findViewById<MaterialButton>(R.id.buttonMeetingAccept)?.visibility = View.INVISIBLE
                findViewById<MaterialButton>(R.id.buttonMeetingEdit)?.visibility = View.INVISIBLE
                findViewById<MaterialButton>(R.id.buttonMeetingReject)?.visibility = View.INVISIBLE
            }

            4 -> {
                findViewById<TextView>(R.id.textViewMeetingPreviewStatus)?.setText(R.string.meeting_canceled)
                findViewById<TextView>(R.id.textViewMeetingPreviewStatus)?.setTextColor(ContextCompat.getColor(this, R.color.DarkGray))

                findViewById<MaterialButton>(R.id.buttonMeetingAccept)?.visibility = View.INVISIBLE
                findViewById<MaterialButton>(R.id.buttonMeetingEdit)?.visibility = View.INVISIBLE
                findViewById<MaterialButton>(R.id.buttonMeetingReject)?.visibility = View.INVISIBLE
            }

            else -> {
                // Reads the logged-in profile to decide whether the meeting awaits this user's
                // answer.
                val currentUser = UserService(this@MeetingPreviewActivity).userProfile

                // The user being waited on sees accept, edit and reject. The other side sees edit
                // and reject, but accept is hidden.
                if (currentUser != null && meeting.awaitsFrom == currentUser.id) {
                    findViewById<TextView>(R.id.textViewMeetingPreviewStatus)?.setText(R.string.meeting_to_accept)
                    findViewById<TextView>(R.id.textViewMeetingPreviewStatus)?.setTextColor(ContextCompat.getColor(this, R.color.yellow))

                    findViewById<MaterialButton>(R.id.buttonMeetingAccept)?.visibility = View.VISIBLE
                    findViewById<MaterialButton>(R.id.buttonMeetingEdit)?.visibility = View.VISIBLE
                    findViewById<MaterialButton>(R.id.buttonMeetingReject)?.visibility = View.VISIBLE
                }

                else {
                    findViewById<TextView>(R.id.textViewMeetingPreviewStatus)?.setText(R.string.meeting_awaiting)
                    findViewById<TextView>(R.id.textViewMeetingPreviewStatus)?.setTextColor(ContextCompat.getColor(this, R.color.blue))

                    findViewById<MaterialButton>(R.id.buttonMeetingAccept)?.visibility = View.INVISIBLE
                    findViewById<MaterialButton>(R.id.buttonMeetingEdit)?.visibility = View.VISIBLE
                    findViewById<MaterialButton>(R.id.buttonMeetingReject)?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Requires meeting to be set. The status code is sent as is, with the meeting's other fields
     * unchanged.
     */
    fun sendMeetingStatus(status: Int) {
        val am = getSystemService(ALARM_SERVICE) as AlarmManager?
        val alarmIntent = Intent(this, AlarmReceiver::class.java)
        val meeting = meeting!!
        // Meeting reminder alarms use the meeting id offset by 400000 as request code
        val pi = PendingIntent.getBroadcast(this, 400000 + meeting.id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // The reminder is cancelled before the request is sent, whatever its outcome.
        am?.cancel(pi)

        showProgress(R.string.sending)

        // Resends the current description, times and place, changing only the status.
        meetingRepository.updateMeeting(meeting.id, meeting.description, meeting.start, meeting.end, meeting.placeId, status, object : ResponseListener<JSONObject> {
            override fun onSuccess(response: JSONObject?) {
                val body = response as JSONObject?

                dismissProgressDialog()

                // Uses the application context because this activity finishes right after.
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("refresh-meetings"))

                // RESULT_OK lets the screen that started this activity know the meeting changed.
                setResult(RESULT_OK)

                finish()
            }

            // On failure an alert is shown and the activity stays open, so the action can be tried
            // again.
            override fun onError(response: ApiClient.ApiResponse) {
                AppUtils.showAlert(this@MeetingPreviewActivity, getString(R.string.error_connection))
                dismissProgressDialog()
            }
        })
    }

    companion object {
        const val DEFAULT_REQUEST = 0

        @JvmStatic
        fun openChat(activity: MeetingPreviewActivity) {
            MKApp.instance!!.logManager.logEvent(14, 3, 2, activity.user!!.id)

            val intent = Intent(activity, ChatActivity::class.java)

            PutReceiverExtrasAction(activity).invoke(intent)

            // Starts without transition options and uses the same slide-in animation as the
            // profile screen.
            activity.startActivity(intent, null)
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
        }
    }
}
