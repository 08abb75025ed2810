/*
 * Applies the hour and minute from a time picker to the meeting's start calendar and shows the
 * result in the start hour field, formatted in the activity's time zone. Only the start changes;
 * the end calendar is left as it was.
 */
package app.ui.callbacks

import android.app.TimePickerDialog
import android.widget.TimePicker
import com.google.android.material.textfield.TextInputEditText
import app.sync.DateFormats
import java.util.Calendar
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.MeetingActivity

class MeetingTimeSetListener(private val activity: MeetingActivity) : TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // Nothing happens until a picked date has created the start calendar.
        if (activity.calendarFrom != null) {
            activity.calendarFrom!![Calendar.HOUR_OF_DAY] = hourOfDay
            activity.calendarFrom!![Calendar.MINUTE] = minute
            val startView = activity.findViewById<TextInputEditText?>(R.id.editTextMeetingStartHour)
            // The time is converted to whole seconds for formatTimestamp, so 5400000 ms becomes
            // 5400.
            startView?.setText(
                DateFormats.formatTimestamp(
                    activity.timeZone,
                    (activity.calendarFrom!!.time.time / 1000).toInt(),
                    DateFormats.timeOnly
                )
            )
        }
    }
}
