package app.ui.callbacks

import app.auth.ResponseListener
import app.sync.ApiClient
import org.json.JSONObject
import pl.elnobex.mkonferencja.activities.SurveyActivity

/**
 * Closes the survey screen and then dismisses the progress dialog, the same way after a successful
 * submission as after a failed one. Neither path looks at the response body or the error.
 */
class SurveyCallback(private val activity: SurveyActivity) : ResponseListener<JSONObject> {

    override fun onSuccess(data: JSONObject) {
        val json = data as JSONObject
        SurveyActivity.closeSurvey(activity)
        activity.dismissProgressDialog()
    }

    override fun onError(err: ApiClient.ApiResponse) {
        SurveyActivity.closeSurvey(activity)
        activity.dismissProgressDialog()
    }
}
