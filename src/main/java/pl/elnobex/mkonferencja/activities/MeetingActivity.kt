/*
 * Hosts the form for creating a meeting invitation or editing an existing meeting. It also holds
 * the state that ClickListener reads and changes: the chosen participant, the start and end
 * calendars, the free slot times, the slot length and the place list. onCreate loads the places,
 * wires one ClickListener per form control by index, and in edit mode fills the fields from the
 * meeting passed in the intent. appConfig.meetingType switches between two flows. Type 0 offers
 * places from the local database and free start and end times. Type 1 uses one automatic place,
 * hides the end field and loads the participant's calendar whenever a participant is shown.
 */
package pl.elnobex.mkonferencja.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.base.BaseActivity
import app.ui.callbacks.MeetingLoadCallback
import app.model.Banner
import app.model.Content
import app.model.Meeting
import app.model.Option
import app.model.Participant
import app.sync.DateFormats
import app.sync.ImageLoader
import shared.ui.kit.tools.ViewHelpers
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

class MeetingActivity : BaseActivity() {
    /**
     * Slot start times in epoch seconds; ClickListener multiplies them by 1000 and keeps those on
     * calendarFrom's day. showParticipant empties the list before requesting a new participant's
     * calendar.
     */
    @JvmField
    var freeHours = ArrayList<Int?>()

    /** Czas trwania pojedynczej sloty. */
    var endOffset = 0
    /**
     * Meeting start in the activity's time zone, taken from meeting.start in edit mode.
     * ClickListener needs it before the type 1 slot list and before the end-time picker, and sends
     * it rounded down to a whole minute.
     */
    var calendarFrom: Calendar? = null
    /**
     * Meeting end. When it is null or less than a minute after the start, the end picker defaults
     * to ten minutes after the start.
     */
    var calendarTo: Calendar? = null

    /** Wybrany użytkownik. */
    var participant: Participant? = null

    /** Format daty wyświetlanej w polu dnia. */
    @SuppressLint("SimpleDateFormat")
    val dateFormat = SimpleDateFormat("EEEE, dd MMMM yyyy")
    /**
     * Spinner items. When a place id is sent, the spinner position indexes straight into this
     * list.
     */
    var places: ArrayList<Option>? = null
    /**
     * A non-null value puts the activity in edit mode: the participant card is disabled, the
     * button reads confirm, and ClickListener calls updateMeeting instead of inviteToMeeting.
     */
    var meeting: Meeting? = null
    /**
     * Set from the spinner. Its code is opened as a photo by the photo button, which is hidden
     * while the code is empty.
     */
    var selectedPlace: Option? = null
    /**
     * Launches ParticipantsActivity from ClickListener; it is null until onCreate registers it.
     */
    var participantPicker: ActivityResultLauncher<Intent>? = null

    /**
     * The up button closes the activity, which also plays the slide set in finish.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meeting)

        // Registration happens in onCreate because the Activity Result API requires it before the
        // activity is started.
        participantPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                val intent = result.data
                if (intent != null) {
                    // A missing extra, or one of another type, gives null, which showParticipant
                    // renders as the add-user placeholder.
                    participant = intent.getSerializableExtra("participant") as? Participant
                    showParticipant(participant)
                }
            }
        }
        val supportActionBar = supportActionBar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        meeting = intent.getSerializableExtra("meeting") as? Meeting
        participant = intent.getSerializableExtra("participant") as? Participant
        // An edited meeting's own participant replaces any participant extra.
        if (meeting != null) participant = meeting!!.participant
        if (meeting != null) title = getString(R.string.edit_meeting)

        findViewById<MaterialCardView>(R.id.cardViewUser)
                .setCardBackgroundColor(primaryColor)
        // The participant of an existing meeting cannot be changed, so the card ignores taps.
        if (meeting != null) (findViewById<MaterialCardView>(R.id.cardViewUser)).isClickable = false
        if (meeting != null) (findViewById<MaterialCardView>(R.id.cardViewUser)).isEnabled = false
        ViewHelpers.tintButton(findViewById<MaterialButton>(R.id.buttonMeetingInvite),
                accentColor)
        ViewHelpers.tintImageButton(
                findViewById<ImageButton>(R.id.imageButtonMeetingPhoto),
                accentColor)
        (findViewById<ImageButton>(R.id.imageButtonMeetingPhoto))
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (selectedPlace != null) {
                            // The place's code is carried to the gallery view as a Banner photo.
                            // Nothing happens when no place is selected.
                            val intent = Intent(this@MeetingActivity, GalleryDetailActivity::class.java)
                            val photo: Content = Banner()
                            photo.photo = selectedPlace?.code
                            intent.putExtra("photo", photo)
                            startActivity(intent, null)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
                        }
                    }
                })

        val repository = MKApp.instance!!.logStore
        if (appConfig != null && appConfig!!.meetingType == 0) {
            // Miejsca spotkań z lokalnej bazy, w kolejności pozycji
            val databaseHelper = repository.dbHelper
            val cursor: Cursor = databaseHelper.readableDatabase.rawQuery("SELECT * FROM MeetingPlace ORDER BY position", null)
            // For an empty result isAfterLast is true at once, so places becomes an empty list,
            // which ClickListener rejects for a new meeting.
            cursor.moveToFirst()
            val list = ArrayList<Option>()
            while (!cursor.isAfterLast) {
                list.add(databaseHelper.readPlace(cursor))
                cursor.moveToNext()
            }
            cursor.close()
            places = list
        } else {
            // Other types get a single option titled with the automatic-place string. For a new
            // meeting in meetingType 1, ClickListener sends -1 instead of this option's id.
            places = ArrayList()
            val option = Option()
            option.title = getString(R.string.place_choose_automatic)
            places?.add(option)
        }
        (findViewById<Spinner>(R.id.spinnerMeetingPlaces))
                .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // getOrNull keeps an out-of-range position from throwing and simply clears
                // selectedPlace.
                selectedPlace = places?.getOrNull(position)
                if (ViewHelpers.isEmptyText(selectedPlace?.code))
                    findViewById<ImageButton>(R.id.imageButtonMeetingPhoto).visibility = View.GONE
                else
                    findViewById<ImageButton>(R.id.imageButtonMeetingPhoto).visibility = View.VISIBLE
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        val adapter = ArrayAdapter(this, R.layout.item_spinner_empty, places!!)
        findViewById<Spinner>(R.id.spinnerMeetingPlaces).adapter = adapter
        // meetingType 1 makes the spinner not clickable and hides the end-time field.
        if (appConfig != null && appConfig!!.meetingType == 1) {
            findViewById<Spinner>(R.id.spinnerMeetingPlaces).isClickable = false
            findViewById<TextInputLayout>(R.id.textInputLayoutMeetingEndHour).visibility = View.GONE
        }

        // Each control gets its own ClickListener, and the constant passed selects the branch in
        // ClickListener.onClick.
        findViewById<MaterialCardView>(R.id.cardViewUser).setOnClickListener(ClickListener(ParticipantListener, this))
        findViewById<TextInputEditText>(R.id.editTextMeetingDay).setOnClickListener(ClickListener(DateListener, this))
        findViewById<TextInputEditText>(R.id.editTextMeetingStartHour).setOnClickListener(ClickListener(TimeListener, this))
        findViewById<TextInputEditText>(R.id.editTextMeetingEndHour).setOnClickListener(ClickListener(EndTimeListener, this))
        findViewById<MaterialButton>(R.id.buttonMeetingInvite).setOnClickListener(ClickListener(ConfirmListener, this))

        if (meeting != null) (findViewById<MaterialButton>(R.id.buttonMeetingInvite)).text = getString(R.string.confirm)
        // Called here so the card shows either the preset participant or the add-user placeholder.
        // In meetingType 1 this also starts loading that participant's calendar.
        showParticipant(participant)
        if (meeting != null) {
            // Finds the spinner position whose place id matches the meeting. With ids 4, 7, 9 and
            // placeId 7 it selects 1; an unknown id falls back to 0.
            var placesCounter = 0
            val placesCount = places?.size ?: 0
            while (placesCounter < placesCount) {
                if (places!![placesCounter].id == meeting!!.placeId) break
                ++placesCounter
            }
            if (placesCounter >= placesCount) placesCounter = 0
            findViewById<Spinner>(R.id.spinnerMeetingPlaces)?.setSelection(placesCounter)
            // Meeting times are epoch seconds, so they are multiplied by 1000 into a calendar in
            // the activity's time zone.
            val from = Calendar.getInstance(TimeZone.getTimeZone(timeZone))
            if (meeting != null) {
                from.timeInMillis = meeting!!.start * 1000L
            }
            calendarFrom = from
            val editTextHourStart = findViewById<TextInputEditText>(R.id.editTextMeetingStartHour)
            if (editTextHourStart != null) editTextHourStart.setText(DateFormats.formatTimestamp(timeZone, (calendarFrom!!.time.time / 1000).toInt(), DateFormats.timeOnly))
            val editTextDay = findViewById<TextInputEditText>(R.id.editTextMeetingDay)
            // The time zone is set on a clone of dateFormat, so the shared field itself is not
            // changed.
            if (editTextDay != null) editTextDay.setText((dateFormat.clone() as SimpleDateFormat).also { it.timeZone = TimeZone.getTimeZone(timeZone) }.format(calendarFrom!!.time))
            val to = Calendar.getInstance(TimeZone.getTimeZone(timeZone))
            if (meeting != null) {
                to.timeInMillis = meeting!!.end * 1000L
            }
            calendarTo = to
            val editTextHourEnd = findViewById<TextInputEditText>(R.id.editTextMeetingEndHour)
            if (editTextHourEnd != null) editTextHourEnd.setText(DateFormats.formatTimestamp(timeZone, (calendarTo!!.time.time / 1000).toInt(), DateFormats.timeOnly))
            val editTextDescription = findViewById<TextInputEditText>(R.id.editTextMeetingDescription)
            if (editTextDescription != null) editTextDescription.setText(meeting!!.description)

            // In meetingType 1 the start field shows the whole range, start - end, since the end
            // field is hidden.
            if (appConfig != null && appConfig!!.meetingType == 1) {
                val timeFromSeconds = (calendarFrom!!.time.time / 1000).toInt()
                val timeToSeconds = (calendarTo!!.time.time / 1000).toInt()
                val startTime = findViewById<TextInputEditText>(R.id.editTextMeetingStartHour)
                if (startTime != null) startTime.setText(String.format("%s - %s", DateFormats.formatTimestamp(timeZone, timeFromSeconds, DateFormats.timeOnly), DateFormats.formatTimestamp(timeZone, timeToSeconds, DateFormats.timeOnly)))
            }
        }
    }

    /**
     * Updates the participant card for the given participant, or for none. In meetingType 1 it
     * also clears freeHours, shows a loading indicator and requests the participant's calendar
     * with a callback bound to this activity.
     */
    fun showParticipant(participant: Participant?) {
        ImageLoader.loadWithoutSizeMultiplier(
                findViewById<ShapeableImageView>(R.id.imageViewMeetingUserAvatar), participant?.photo, R.drawable.ic_no_avatar, false, false)
        if (participant != null) {
            if (appConfig != null && appConfig!!.meetingType == 1) {
                val repository = MKApp.instance!!.logStore
                showProgress(R.string.loading)
                freeHours.clear()
                repository.loadCalendar(participant.id, MeetingLoadCallback(this))
            }
            findViewById<ImageView>(R.id.imageViewMeetingUserAdd).visibility = View.GONE
            // Shows first and last name when a first name exists, otherwise name.
            findViewById<TextView>(R.id.textViewMeetingUserName)?.text = if (ViewHelpers.isNotEmptyText(participant.firstName)) participant.firstName + " " + participant.lastName else participant.name
            if (ViewHelpers.isEmptyText(participant.description)) {
                (findViewById<TextView>(R.id.textViewMeetingUserDescription))
                        ?.visibility = View.GONE
            } else {
                (findViewById<TextView>(R.id.textViewMeetingUserDescription))
                        ?.visibility = View.VISIBLE
                (findViewById<TextView>(R.id.textViewMeetingUserDescription))
                        ?.text = participant.description
            }
            // Without a photo, the placeholder avatar is tinted white. With a photo, any earlier
            // tint is removed.
            if (TextUtils.isEmpty(participant.photo)) {
                findViewById<ShapeableImageView>(R.id.imageViewMeetingUserAvatar)?.setImageResource(R.drawable.ic_no_avatar)
                findViewById<ShapeableImageView>(R.id.imageViewMeetingUserAvatar)?.setColorFilter(Color.WHITE)
            } else {
                findViewById<ShapeableImageView>(R.id.imageViewMeetingUserAvatar)?.clearColorFilter()
            }
        } else {
            // With no participant, the card shows the add icon and prompt and hides the
            // description.
            findViewById<ImageView>(R.id.imageViewMeetingUserAdd)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.textViewMeetingUserDescription)?.visibility = View.GONE
            findViewById<ShapeableImageView>(R.id.imageViewMeetingUserAvatar)?.setColorFilter(Color.WHITE)
            findViewById<TextView>(R.id.textViewMeetingUserName)?.text = getString(R.string.add_user)
        }
    }

    /**
     * Every close, including the one from the up button, plays this slide pair.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    /**
     * ParticipantListener through ConfirmListener are the branch indices read by ClickListener.
     * ParticipantListener has the same value as DEFAULT_MODE.
     */
    companion object {
        const val DEFAULT_MODE = 0
        const val ParticipantListener = 0
        const val DateListener = 1
        const val TimeListener = 2
        const val EndTimeListener = 3
        const val ConfirmListener = 4
    }
}
