/*
 * Reports the outcome of sending an agenda question back to AgendaDetailActivity. Each path first
 * dismisses the progress dialog. Success shows a confirmation message. Failure shows an alert with
 * the error title and a single OK button. The response body itself is never read.
 */
package app.ui.callbacks

import app.auth.ResponseListener
import app.sync.ApiClient
import app.util.showAlertDialog
import app.util.showSuccessMessage
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity

class AgendaQuestionCallback(
    private val activity: AgendaDetailActivity,
) : ResponseListener<JSONObject> {

    override fun onSuccess(response: JSONObject?) {
        val jsonObject = response as JSONObject?
        activity.dismissProgressDialog()
        activity.showSuccessMessage(activity.getString(R.string.agenda_question_send_ok))
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
        activity.showAlertDialog(
            title = activity.getString(R.string.error),
            message = activity.getString(R.string.agenda_question_send_error),
            positiveButton = activity.getString(R.string.ok)
        )
    }
}
