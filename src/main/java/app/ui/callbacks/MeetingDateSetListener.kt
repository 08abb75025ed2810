/*
 * Applies a picked date to both the start and end meeting calendars, which live on MeetingActivity
 * and use its time zone. It then shows the start date in the day field and, for meeting type 1,
 * clears the start hour text. MeetingTimeSelectListener dereferences both calendars, so a date
 * must be set before a time is chosen from its list.
 */
package app.ui.callbacks

import android.app.DatePickerDialog
import android.widget.DatePicker
import com.google.android.material.textfield.TextInputEditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.MeetingActivity

class MeetingDateSetListener(val activity: MeetingActivity) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // On the first pick, the calendar is created in the activity's zone and set to the picked
        // day at hour 8, minute 0. Seconds and milliseconds keep the current clock values.
        if (activity.calendarFrom == null) {
            activity.calendarFrom = Calendar.getInstance(TimeZone.getTimeZone(activity.timeZone))
            activity.calendarFrom!![year, monthOfYear, dayOfMonth, 8] = 0
        } else {
            // Later picks change only the year, month and day, so the time already chosen is kept.
            activity.calendarFrom!![year, monthOfYear] = dayOfMonth
        }
        if (activity.calendarTo == null) {
            activity.calendarTo = Calendar.getInstance(TimeZone.getTimeZone(activity.timeZone))
            activity.calendarTo!![year, monthOfYear, dayOfMonth, 8] = 0
        } else {
            activity.calendarTo!![year, monthOfYear] = dayOfMonth
        }

        // Formatting uses a clone so that setting its zone leaves the activity's shared dateFormat
        // unchanged.
        activity.findViewById<TextInputEditText?>(R.id.editTextMeetingDay)
            ?.setText((activity.dateFormat.clone() as SimpleDateFormat).also { it.timeZone = TimeZone.getTimeZone(activity.timeZone) }.format(activity.calendarFrom!!.time))

        if (activity.appConfig != null) {
            // For type 1 the start hour text is cleared after every date pick, while the calendars
            // keep their time.
            if (activity.appConfig!!.meetingType == 1) {
                activity.findViewById<TextInputEditText>(R.id.editTextMeetingStartHour).setText(null as String?)
            }
        }
    }
}
