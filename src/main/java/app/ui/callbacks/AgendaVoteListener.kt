/*
 * Handles a value picked in a range input dialog by showing progress, then registering for this
 * agenda item with that value, with AgendaSignInCallback receiving the result.
 */
package app.ui.callbacks

import app.dialog.RangeInputDialog
import app.sync.ApiClient2
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity

class AgendaVoteListener(
    private val activity: AgendaDetailActivity,
    private val itemId: Int
) : RangeInputDialog.RangeListener {
    override fun onValueEntered(selectedValue: Int) {
        activity.showProgress(R.string.in_progress)
        ApiClient2(activity).registerForAgendaItem(itemId, selectedValue, AgendaSignInCallback(activity, selectedValue))
    }
}
