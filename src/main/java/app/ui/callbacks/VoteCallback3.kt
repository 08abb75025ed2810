/*
 * Handles the reply to a vote on a question: success stores the returned vote count on the
 * question and refreshes the list, and failure shows an error snackbar.
 */
package app.ui.callbacks

import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.AgendaQuestionsActivity
import app.auth.ResponseListener
import app.model.Score
import app.sync.ApiClient
import app.util.AppUtils

class VoteCallback3(private val activity: AgendaQuestionsActivity, private val question: Score) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        activity.dismissProgressDialog()
        // The count from votes is kept in minValue; a null response or a missing key gives 0,
        // since optInt defaults to 0.
        question.minValue = if (response != null) (response as JSONObject).optInt("votes") else 0
        if (activity.adapter != null) {
            activity.adapter!!.notifyDataSetChanged()
        }
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
        val msg = if (error.json != null) {
            // 1074 anywhere in the JSON text selects the already-voted message.
            if (error.json.toString().contains("1074")) {
                activity.getString(R.string.error_vote_already)
            } else {
                activity.getString(R.string.error)
            }
        } else {
            activity.getString(R.string.error_connection)
        }
        AppUtils.showErrorSnackbar(activity, msg, activity.findViewById<androidx.coordinatorlayout.widget.CoordinatorLayout>(R.id.coordinator))
    }
}
