/*
 * Handles taps on the meeting form of MeetingActivity through one listener class whose index picks
 * the action: opening the participant picker, the day picker, the start-time picker or slot list,
 * or the end-time picker, or sending the meeting. Each branch casts the owner to MeetingActivity
 * and reads and writes that activity's state, mainly appConfig.meetingType, participant,
 * calendarFrom, calendarTo, freeHours, endOffset and places. In meetingType 1 the steps must
 * follow an order: a participant must be chosen before the day, and a day before the start slot.
 * Confirming either edits the activity's meeting through updateMeeting or creates one through
 * inviteToMeeting.
 */
package pl.elnobex.mkonferencja.activities

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.Spinner
import com.google.android.material.textfield.TextInputEditText
import app.dialog.SingleChoiceDialog
import app.ui.callbacks.MeetingAddCallback
import app.ui.callbacks.MeetingDateSetListener
import app.ui.callbacks.MeetingEndTimeListener
import app.ui.callbacks.MeetingResponseHandler
import app.ui.callbacks.MeetingTimeSelectListener
import app.ui.callbacks.MeetingTimeSetListener
import shared.ui.kit.tools.ViewHelpers
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

/**
 * index must be one of the MeetingActivity listener constants, and any other value makes onClick
 * throw. owner must be a MeetingActivity, since every branch casts it.
 */
class ClickListener(private val index: Int, private val owner: Any) : View.OnClickListener {
    override fun onClick(v: View) {
        when (index) {
            // The chosen participant comes back through the result callback registered in
            // MeetingActivity.onCreate. If participantPicker is still null, the safe call launches
            // nothing, but the transition still runs.
            MeetingActivity.ParticipantListener -> {
                (owner as MeetingActivity).participantPicker?.launch(Intent(owner.applicationContext, ParticipantsActivity::class.java), null)
                owner.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
            }
            MeetingActivity.DateListener -> {
                // In meetingType 1 the day picker is blocked until a participant is chosen,
                // because the free slots offered later belong to that participant's loaded
                // calendar.
                if ((owner as MeetingActivity).appConfig != null && owner.appConfig!!.meetingType == 1) {
                    if (owner.participant == null) {
                        val message = owner.getString(R.string.choose_participant)
                        ViewHelpers.showMessage(owner, message)
                        return
                    }
                }
                v.clearFocus()
                // The picker opens on today in the activity's time zone, or on the day already
                // held in calendarFrom.
                val calendar = Calendar.getInstance(TimeZone.getTimeZone(owner.timeZone))
                var year = calendar[Calendar.YEAR]
                var month = calendar[Calendar.MONTH]
                var day = calendar[Calendar.DATE]
                if (owner.calendarFrom != null) {
                    year = owner.calendarFrom!![Calendar.YEAR]
                    month = owner.calendarFrom!![Calendar.MONTH]
                    day = owner.calendarFrom!![Calendar.DATE]
                }
                val dialog = DatePickerDialog(owner, MeetingDateSetListener(owner), year, month, day)
                // A config value of 0 means no bound, so that picker limit is not set. A null
                // appConfig sets minDate 0 and leaves maxDate unset.
                if (owner.appConfig == null || owner.appConfig!!.meetingDateFrom != 0L) {
                    dialog.datePicker.minDate = (if (owner.appConfig != null) owner.appConfig!!.meetingDateFrom else 0L)
                }
                if (owner.appConfig != null && owner.appConfig!!.meetingDateTo != 0L) {
                    dialog.datePicker.maxDate = (if (owner.appConfig != null) owner.appConfig!!.meetingDateTo else -1L)
                }
                dialog.setTitle(null)
                dialog.show()
            }
            MeetingActivity.TimeListener -> {
                if ((owner as MeetingActivity).appConfig != null && owner.appConfig!!.meetingType == 1) {
                    if (owner.participant == null) {
                        val message = owner.getString(R.string.choose_participant)
                        ViewHelpers.showMessage(owner, message)
                        return
                    }
                }
                // A day is also required in meetingType 1, because the slot list below is filtered
                // by calendarFrom's day.
                if (owner.appConfig != null && owner.appConfig!!.meetingType == 1) {
                    if (owner.calendarFrom == null) {
                        val message = owner.getString(R.string.choose_day)
                        ViewHelpers.showMessage(owner, message)
                        return
                    }
                }
                v.clearFocus()
                // meetingType 0 lets the user pick any start time on a 24-hour clock, opening at
                // 08:00 when no start is set yet. Every other case lists free slots instead.
                if (owner.appConfig != null && owner.appConfig!!.meetingType == 0) {
                    var hour = 8
                    var minute = 0
                    if (owner.calendarFrom != null) {
                        hour = owner.calendarFrom!![Calendar.HOUR_OF_DAY]
                        minute = owner.calendarFrom!![Calendar.MINUTE]
                    }
                    val timePickerDialog = TimePickerDialog(owner, MeetingTimeSetListener(owner),
                            hour, minute, true)
                    timePickerDialog.show()
                } else {
                    // freeHours holds start times in epoch seconds. Only those on the same day as
                    // calendarFrom are offered.
                    val times = ArrayList<Int?>()
                    for (i in owner.freeHours.indices) {
                        if (ViewHelpers.isSameDay(owner.calendarFrom!!.timeInMillis, owner.freeHours[i]!!.toLong() * 1000L)) {
                            times.add(owner.freeHours[i])
                        }
                    }
                    // A day with no free slot shows a message instead of an empty list.
                    if (times.size == 0) {
                        val message = owner.getString(R.string.alert_meeting_no_free_hours)
                        ViewHelpers.showMessage(owner, message)
                    } else {
                        // Each entry reads start - end, where end is the start plus endOffset
                        // seconds, both formatted in the activity's time zone. For example, a slot
                        // at 36000 with endOffset 1800 shows as 10:00 - 10:30 in UTC.
                        val formatter = SimpleDateFormat("HH:mm")
                        formatter.timeZone = TimeZone.getTimeZone(owner.timeZone)
                        val strings = arrayOfNulls<String?>(times.size)
                        for (i in strings.indices) {
                            val start = formatter.format(Date(times[i]!!.toLong() * 1000L))
                            val end = formatter.format(Date((times[i]!! + owner.endOffset) * 1000L))
                            strings[i] = "$start - $end"
                        }
                        // The labels and the matching start times are passed in the same order,
                        // index for index. requireNoNulls cannot fail here, since the loop above
                        // filled every label.
                        val listener = MeetingTimeSelectListener(owner, strings.requireNoNulls(), ArrayList<Number>(times.map { it!! }))
                        val title = owner.getString(R.string.choose)
                        val cancel = owner.getString(R.string.cancel)
                        val dialog = SingleChoiceDialog()
                        dialog.listener = listener
                        dialog.title = title
                        // The dialog's only button is labelled cancel, set through positiveText.
                        dialog.positiveText = cancel
                        dialog.items = strings
                        dialog.show(
                                owner.supportFragmentManager,
                                "Dialog"
                        )
                    }
                }
            }
            MeetingActivity.EndTimeListener -> {
                v.clearFocus()
                // Nothing opens until a start exists, since the default end is derived from it.
                if ((owner as MeetingActivity).calendarFrom != null) {
                    var hour: Int
                    var minute: Int
                    // The picker opens ten minutes after the start when no end is set or when the
                    // end is less than one minute (60000 ms) after the start. For example, a start
                    // of 09:55 with no end opens at 10:05. Otherwise it shows the current end.
                    if (owner.calendarTo == null || owner.calendarTo!!.timeInMillis - owner.calendarFrom!!.timeInMillis < 60000) {
                        val later = owner.calendarFrom!!.clone() as Calendar
                        later.add(Calendar.MINUTE, 10)
                        hour = later[Calendar.HOUR_OF_DAY]
                        minute = later[Calendar.MINUTE]
                    } else {
                        hour = owner.calendarTo!![Calendar.HOUR_OF_DAY]
                        minute = owner.calendarTo!![Calendar.MINUTE]
                    }
                    val dialog = TimePickerDialog(owner, MeetingEndTimeListener(owner),
                            hour, minute, true)
                    dialog.show()
                }
            }
            // A non-null meeting means the form edits an existing meeting. The else branch creates
            // a new invitation.
            MeetingActivity.ConfirmListener -> if ((owner as MeetingActivity).meeting != null) {
                ViewHelpers.hideKeyboard(owner)
                // When editing, all four fields (day, start, end and description) must be
                // non-empty.
                if (!TextUtils.isEmpty(owner.findViewById<TextInputEditText>(R.id.editTextMeetingDay)?.text) && !TextUtils.isEmpty(owner.findViewById<TextInputEditText>(R.id.editTextMeetingStartHour)?.text) && !TextUtils.isEmpty(owner.findViewById<TextInputEditText>(R.id.editTextMeetingEndHour)?.text) && !TextUtils.isEmpty(
                    owner.findViewById<TextInputEditText>(R.id.editTextMeetingDescription)?.text)) {
                    // Calendar.after returns false when its argument is not a Calendar, so a null
                    // calendarTo passes this check. An end before the start marks the end field
                    // with an error and sends nothing.
                    if (owner.calendarFrom!!.after(owner.calendarTo)) {
                        owner.findViewById<TextInputEditText>(R.id.editTextMeetingEndHour)?.error = owner.getString(R.string.error)
                        return
                    }
                    // The place is the Option at the spinner's selected position, or at position 0
                    // if the spinner view is missing.
                    val placeId = owner.places!![owner.findViewById<Spinner>(R.id.spinnerMeetingPlaces)?.selectedItemPosition
                        ?: 0].id
                    val repository = MKApp.instance!!.logStore
                    owner.showProgress(R.string.sending)
                    // Times are sent as epoch seconds rounded down to a whole minute: milliseconds
                    // are divided by 1000, then by 60, then multiplied by 60. For example,
                    // 1000059999 ms becomes 1000020.
                    repository.updateMeeting(owner.meeting!!.id, ViewHelpers.textOf(owner.findViewById<TextInputEditText>(R.id.editTextMeetingDescription)).trim(),
                            (owner.calendarFrom!!.timeInMillis / 1000 / 60 * 60).toInt(),
                            (owner.calendarTo!!.timeInMillis / 1000 / 60 * 60).toInt(),
                            placeId, 2, MeetingResponseHandler(owner, repository))
                } else {
                    val message = owner.getString(R.string.fill_all_data)
                    ViewHelpers.showMessage(owner, message)
                }
            } else {
                // Checks run in order and stop at the first failure: participant, empty fields,
                // end before start, empty place list.
                if (owner.participant == null) {
                    val message = owner.getString(R.string.choose_participant)
                    ViewHelpers.showMessage(owner, message)
                } else if (TextUtils.isEmpty(owner.findViewById<TextInputEditText>(R.id.editTextMeetingDay)?.text) || TextUtils.isEmpty(owner.findViewById<TextInputEditText>(R.id.editTextMeetingStartHour)?.text)
                        || TextUtils.isEmpty(owner.findViewById<TextInputEditText>(R.id.editTextMeetingEndHour)?.text) && owner.appConfig?.meetingType == 0
                        || TextUtils.isEmpty(owner.findViewById<TextInputEditText>(R.id.editTextMeetingDescription)?.text)) {
                    val message = owner.getString(R.string.fill_all_data)
                    ViewHelpers.showMessage(owner, message)
                } else if (owner.calendarFrom!!.after(owner.calendarTo)) {
                    owner.findViewById<TextInputEditText>(R.id.editTextMeetingEndHour)?.error = owner.getString(R.string.error)
                } else if (owner.places != null && owner.places!!.size == 0) {
                    val message = owner.getString(R.string.fill_all_data)
                    ViewHelpers.showMessage(owner, message)
                } else {
                    // meetingType 1 sends -1 as the place and ignores the spinner, whose only item
                    // in that mode is the automatic option.
                    val placeId = if (owner.appConfig != null && owner.appConfig!!.meetingType == 1)
                        -1 else owner.places!![owner.findViewById<Spinner>(R.id.spinnerMeetingPlaces)?.selectedItemPosition
                            ?: 0].id
                    val repository = MKApp.instance!!.logStore
                    owner.showProgress(R.string.sending)
                    // The fallback participant id 0 is never reached here, because the first check
                    // already rejects a null participant. The description is trimmed of spaces and
                    // control characters.
                    repository.inviteToMeeting(owner.participant?.id
                        ?: 0, owner.findViewById<TextInputEditText>(R.id.editTextMeetingDescription)?.text.toString().trim { it <= ' ' },
                            (owner.calendarFrom!!.timeInMillis / 1000 / 60 * 60).toInt(),
                            (owner.calendarTo!!.timeInMillis / 1000 / 60 * 60).toInt(),
                            placeId, MeetingAddCallback(owner))
                }
            }
            else -> throw NullPointerException()
        }
    }

}
