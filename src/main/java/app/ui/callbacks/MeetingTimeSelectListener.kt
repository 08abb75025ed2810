/*
 * Handles a choice from a list of start times. The labels and values lists are indexed in parallel
 * by the selected id, and each value is a time in seconds.
 */
package app.ui.callbacks

import app.dialog.SingleChoiceDialog
import com.google.android.material.textfield.TextInputEditText
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.MeetingActivity

class MeetingTimeSelectListener(
    private val activity: MeetingActivity,
    private val labels: Array<String>,
    private val values: ArrayList<Number>
) : SingleChoiceDialog.ChoiceListener {
    override fun onItemSelected(selectedId: Int) {
        val startView = activity.findViewById<TextInputEditText?>(R.id.editTextMeetingStartHour)
        startView?.setText(labels[selectedId])

        activity.calendarFrom!!.setTimeInMillis(values[selectedId].toLong() * 1000)


        // The end is start plus endOffset in seconds, then converted to milliseconds. For example,
        // a value of 3600 with an endOffset of 1800 gives an end of 5400000 ms.
        activity.calendarTo!!.setTimeInMillis((values[selectedId].toInt() + activity.endOffset) * 1000L)

    }

    override fun onCancel() {
    }
}
