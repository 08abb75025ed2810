/*
 * Handles the reply to a survey submission. Success and the 1042 error path both record the survey
 * as done under "survey_<id>" in the publicConfig prefs. Both of those paths also report
 * RESULT_OK. Any other error only shows a message.
 */
package app.ui.callbacks

import android.app.Activity
import android.text.TextUtils
import app.auth.ResponseListener
import app.sync.ApiClient
import app.sync.PrefsStore
import app.util.optString
import app.util.showAlertDialog
import app.util.showDialog
import app.util.showErrorMessage
import app.util.showToast
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.SurveyActivity

class SurveySendCallback(
    private val activity: SurveyActivity,
    private val surveyId: Int,
) : ResponseListener<JSONObject> {

    override fun onSuccess(response: JSONObject?) {
        val json = response as JSONObject?
        activity.dismissProgressDialog()
        val prefs = PrefsStore("publicConfig", false)
        // For surveyId 7 the stored key is "survey_7" with value 1.
        prefs.putInt("survey_$surveyId", 1)
        val message = optString(json, "message")
        // An empty message finishes the activity at once after a toast. A non-empty one is shown
        // in a dialog whose OK runs SurveyDoneAction.
        if (TextUtils.isEmpty(message)) {
            activity.showToast(activity.getString(R.string.survey_send_ok))
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        } else {
            activity.showAlertDialog(
                message = message,
                positiveButton = activity.getString(R.string.ok),
                positiveAction = SurveyDoneAction(activity)
            )
        }
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
        error.json?.let { json ->
            val errors = json.optJSONArray("errors")
            if (errors != null && errors.length() > 0) {
                val strErrors = errors.toString()
                // The check covers the text of the whole errors array, but the message shown comes
                // from its first element only.
                if (strErrors.contains("1042")) {
                    val error = errors.optJSONObject(0)
                    val message = optString(error, "message")
                    // The prefs write and setResult below run immediately, before the dialog is
                    // dismissed; the button only finishes the activity.
                    activity.showDialog(
                        message = message,
                        buttonText = activity.getString(R.string.ok),
                        onClick = { activity.finish() }
                    )
                    val prefs = PrefsStore("publicConfig", false)
                    prefs.putInt("survey_$surveyId", 1)
                    activity.setResult(Activity.RESULT_OK)
                    return
                }
            }
            // Any other error body gets the generic send-error message, including one whose errors
            // array is missing or empty.
            val message = activity.getString(R.string.survey_send_error)
            activity.showErrorMessage(message)
            return
        }
        val message = activity.getString(R.string.error_connection)
        activity.showErrorMessage(message)
    }
}
