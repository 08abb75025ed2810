/*
 * Applies a picked date to the activity's shared scheduled time and refreshes both the date and
 * the hour text in the push form.
 */
package app.admin

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.EditText
import app.sync.DateFormats
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.admin.AdminPushActivity
import java.util.Calendar
import java.util.TimeZone

class PushDateSetListener(private var activity: AdminPushActivity) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        // The first pick starts from now in the activity's time zone plus one minute, so an
        // unchanged time of day still lies ahead.
        if (activity.scheduledTime == null) {
            activity.scheduledTime = Calendar.getInstance(TimeZone.getTimeZone(activity.timeZone))
            activity.scheduledTime?.add(Calendar.MINUTE, 1)
        }
        val calendar = activity.scheduledTime!!
        // Only year, month and day change; an hour and minute set earlier are kept. The month is
        // zero-based, as the picker supplies it.
        calendar.set(year, month, day)
        // Milliseconds are divided by 1000 to give whole seconds as an Int for the formatter.
        activity.findViewById<EditText?>(R.id.editTextPushDate)?.setText(DateFormats.formatTimestamp(activity.timeZone, ((calendar.time).time / 1000).toInt(), DateFormats.isoDate))
        activity.findViewById<EditText?>(R.id.editTextPushHour)?.setText(DateFormats.formatTimestamp(activity.timeZone, ((calendar.time).time / 1000).toInt(), DateFormats.timeOnly))
    }
}
