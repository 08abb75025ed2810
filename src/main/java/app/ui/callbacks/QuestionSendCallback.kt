/*
 * Handles the reply to sending an agenda question: both outcomes close the progress dialog,
 * success clears the question field, and failure shows one fixed error dialog whatever the cause.
 */
package app.ui.callbacks

import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.AgendaQuestionsActivity
import app.auth.ResponseListener
import app.sync.ApiClient
import app.util.AppUtils

class QuestionSendCallback(private val activity: AgendaQuestionsActivity) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        activity.dismissProgressDialog()
        // Passing null empties the field for the next question.
        activity.findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.editTextQuestion)?.setText(null)
        // Speakers get no confirmation; other users see a snackbar in the coordinator layout.
        if (!activity.isSpeaker) {
            val msg = activity.getString(R.string.agenda_question_send_ok2)
            AppUtils.showInfoSnackbar(activity, msg, activity.findViewById<androidx.coordinatorlayout.widget.CoordinatorLayout>(R.id.coordinator))
        }
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
        AppUtils.showDialog(activity, message = activity.getString(R.string.agenda_question_send_error), positiveButtonText = activity.getString(R.string.ok))
    }
}
