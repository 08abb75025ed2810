package app.ui.callbacks

import android.view.View
import android.widget.CheckBox
import app.model.Session
import util.extensions.AppUtils
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.PaymentActivity

/**
 * Toggles a workshop selection on the payment screen. It caps the selection at three and keeps the
 * activity's count, checked map, box and workshop flag in step.
 */
class WorkshopCheckBoxListener(private val activity: PaymentActivity, private val checkBox: CheckBox, private val workshop: Session) : View.OnClickListener {
    override fun onClick(v: View) {
        // The new state is the opposite of the box's current state, and the box is only set to it
        // at the end, after the limit check.
        var isChecked = !checkBox.isChecked

        if (isChecked) {
            // at most 3 workshops can be selected
            val count = activity.registeredCount
            // With registeredCount at 3, checking another gives 4 > 3, so the box stays unchecked
            // and the count is unchanged.
            if (count + 1 > 3) {
                isChecked = false
                val message = activity.getString(R.string.error_workshops_limit)
                AppUtils.showMessage(activity, message)
            } else {
                activity.registeredCount = count + 1
            }
        } else {
            activity.registeredCount--
        }

        // Summary and dimming run after the map and the favorite flag are updated, so they read
        // the new selection.
        if (isChecked) {
            activity.checkedItems.put(workshop.id, true)
        } else {
            activity.checkedItems.delete(workshop.id)
        }
        checkBox.isChecked = isChecked
        workshop.favorite = isChecked
        activity.updateSummary()
        activity.dimOverlappingItems()
    }
}
