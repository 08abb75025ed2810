/*
 * Applies the time picked for a meeting's end to the activity's calendarTo and, if that end falls
 * before calendarFrom, shows an incorrect-end-hour alert instead of updating the end-hour field.
 */
package app.ui.callbacks

import android.app.TimePickerDialog
import android.widget.TimePicker
import com.google.android.material.textfield.TextInputEditText
import app.util.AppUtils
import app.sync.DateFormats
import java.util.Calendar
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.MeetingActivity

class MeetingEndTimeListener(private val activity: MeetingActivity) : TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(view: TimePicker?, hour: Int, minute: Int) {
        activity.calendarTo!!.apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }
        // Despite the names, mStartTime holds the picked end and mEndTime the meeting start; an
        // end equal to the start is accepted, and a rejected time stays in calendarTo.
        val mStartTime = activity.calendarTo!!.timeInMillis
        val mEndTime = activity.calendarFrom!!.timeInMillis
        if (mStartTime < mEndTime) {
            val message = activity.getString(R.string.alert_incorrect_end_hour)
            AppUtils.showAlert(activity, message)
        } else {
            activity.findViewById<TextInputEditText?>(R.id.editTextMeetingEndHour)?.setText(DateFormats.formatTimestamp(activity.timeZone, (activity.calendarTo!!.time.time / 1000).toInt(), DateFormats.timeOnly))
        }
    }
}
