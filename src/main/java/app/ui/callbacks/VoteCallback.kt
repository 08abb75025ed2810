package app.ui.callbacks

import app.auth.ResponseListener
import app.sync.ApiClient
import util.extensions.AppUtils
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.NewsDetailActivity

/**
 * Handles the reply to a vote on a news item. On success, it shows a confirmation, marks the item
 * voted and dismisses the progress dialog. On error, it maps codes found in the error body to
 * messages, shows the message as an error and then dismisses the dialog.
 */
class VoteCallback(private val activity: NewsDetailActivity) : ResponseListener<JSONObject> {


    override fun onSuccess(data: JSONObject) {
        val json = data as JSONObject
        val message = activity.getString(R.string.voted)
        AppUtils.showMessage(activity, message)
        activity.markVoted()
        activity.dismissProgressDialog()
    }

    override fun onError(err: ApiClient.ApiResponse) {
        val message: String
        val errData = err.json
        if (errData == null) {
            message = activity.getString(R.string.error_connection)
        } else {
            // Each check is a substring search over the whole JSON text, in this order. Codes
            // 1055, 1058 and 1059 all give the same cannot-vote message.
            if (errData.toString().contains("1055")) {
                message = activity.getString(R.string.error_cant_vote)
            } else if (errData.toString().contains("1058")) {
                message = activity.getString(R.string.error_cant_vote)
            } else if (errData.toString().contains("1059")) {
                message = activity.getString(R.string.error_cant_vote)
            } else if (errData.toString().contains("1056")) {
                message = activity.getString(R.string.error_to_many_votes)
            } else if (errData.toString().contains("1057")) {
                // For 1057, the item is marked voted just as on success, while an error message is
                // still shown.
                message = activity.getString(R.string.error_already_voted)
                activity.markVoted()
            } else {
                message = activity.getString(R.string.error)
            }
        }
        AppUtils.showError(activity, message)
        activity.dismissProgressDialog()

    }
}
