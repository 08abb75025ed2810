/*
 * Handles the rating dialog's result for an agenda item. An unset rating only shows a message; any
 * other rating shows progress and is sent with the comment through ApiClient2.
 */
package app.ui.callbacks

import app.dialog.RateDialog
import app.sync.ApiClient2
import app.util.AppUtils
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity

class AgendaRatingHandler(private val activity: AgendaDetailActivity) : RateDialog.RatingListener {

    override fun onRated(rating: Float, comment: String) {
        val activity = this.activity
        val agendaItemId = activity.agendaItem?.id ?: 0

        // A zero rating counts as no selection, so nothing is sent and no progress is shown.
        if (rating == 0f) {
            val msg = activity.getString(R.string.agenda_no_rated)
            AppUtils.showMessage(activity, msg)
            return
        }

        val msg2 = activity.getString(R.string.sending)
        activity.showProgress(msg2)

        val apiClient = ApiClient2(activity)
        val ratingInt = rating.toInt()
        val callback = AgendaRatingCallback(activity, comment, rating)
        apiClient.rateAgendaItem(agendaItemId, ratingInt, comment, callback)
    }
}
