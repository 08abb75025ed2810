/*
 * Handles the result of sending feedback from FeedbackFragment. Both outcomes close the progress
 * indicator; success clears the text field and confirms, and failure shows an error dialog.
 */
package app.ui.screens

import android.widget.EditText
import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse
import app.util.AppUtils
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R

class FeedbackResultListener(val fragment: FeedbackFragment) : ResponseListener<JSONObject> {

    override fun onSuccess(o: JSONObject) {
        o as JSONObject
        fragment.dismissProgress()
        (fragment.findCachedView(R.id.editTextFeedback) as EditText?)?.setText(null)
        AppUtils.showInfo(fragment, fragment.getString( R.string.alert_feedback_success))
    }

    override fun onError(error: ApiResponse) {
        fragment.dismissProgress()
        // The dialog has only an OK button and does not clear the field, so the feedback text
        // stays in place for another attempt.
        AppUtils.showChoiceDialog(fragment, title = fragment.getString( R.string.error), message = fragment.getString( R.string.agenda_rated_send_error), positive = fragment.getString( R.string.ok))
    }
}
