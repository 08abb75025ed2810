/*
 * Applies a picked hour and minute to the shared scheduled time and refreshes the hour text.
 */
package app.admin

import android.app.TimePickerDialog
import android.widget.EditText
import android.widget.TimePicker
import app.sync.DateFormats
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.admin.AdminPushActivity
import java.util.Calendar

class TimeSetListener(private var activity: AdminPushActivity) : TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(view: TimePicker, hour: Int, minute: Int) {
        // Nothing changes until a date has been picked, because PushDateSetListener creates
        // scheduledTime.
        if (activity.scheduledTime != null) {
            activity.scheduledTime!!.set(Calendar.HOUR_OF_DAY, hour)
            activity.scheduledTime!!.set(Calendar.MINUTE, minute)
            // The date and the seconds are kept; only the hour text is refreshed, in the
            // activity's time zone.
            activity.findViewById<EditText?>(R.id.editTextPushHour)?.setText(DateFormats.formatTimestamp(activity.timeZone, ((activity.scheduledTime!!.getTime()).time / 1000).toInt(), DateFormats.timeOnly))
        }
    }
}
