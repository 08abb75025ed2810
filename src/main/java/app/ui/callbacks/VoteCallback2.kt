/*
 * Handles the reply to a vote: success records the choice, then re-sorts and redraws the list;
 * failure shows a chosen message in a snackbar.
 */
package app.ui.callbacks

import android.widget.BaseAdapter
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.auth.ResponseListener
import app.model.Score
import app.sync.ApiClient.ApiResponse
import app.ui.AppUtils
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.AgendaQuestionsActivity

class VoteCallback2(
    private val activity: AgendaQuestionsActivity,
    private val question: Score,
    private val choice: Int
) : ResponseListener<JSONObject> {
    override fun onSuccess(o: JSONObject?) {
        val response = o as JSONObject?
        activity.dismissProgressDialog()
        // Storing the choice before sortQuestions lets the sort see it; notifying the adapter
        // after sorting redraws the list in its new order.
        question.maxValue = choice
        activity.sortQuestions()

        val adapter: BaseAdapter? = activity.adapter
        if (adapter != null) {
            adapter.notifyDataSetChanged()
        }
    }

    override fun onError(error: ApiResponse) {
        activity.dismissProgressDialog()
        var msg: String = ""
        val response = error.json
        if (response != null) {
            val s = error.json.toString()
            // The whole error JSON is matched as text, so "1074" anywhere in it picks the
            // already-voted message; other bodies get the generic error, and a missing body gets
            // the connection error.
            if (s.contains("1074")) {
                msg = activity.getString(R.string.error_vote_already)
            } else {
                msg = activity.getString(R.string.error)
            }
        } else {
            msg = activity.getString(R.string.error_connection)
        }
        AppUtils.showSnackbar(
            activity,
            msg,
            activity.findViewById<CoordinatorLayout?>(R.id.coordinator)
        )
    }
}
