/*
 * Closes the progress dialog and opens the speaker's meeting screen after both success and error,
 * so the request's outcome never blocks that step.
 */
package app.ui.callbacks

import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse
import org.json.JSONObject
import pl.elnobex.mkonferencja.activities.SpeakerActivity

internal class SpeakerCallback(private val activity: SpeakerActivity) : ResponseListener<JSONObject> {
	override fun onSuccess(obj: JSONObject?) {
		val response = obj as JSONObject?
		activity.dismissProgressDialog()
		SpeakerActivity.openMeeting(activity)
	}
	
	override fun onError(error: ApiResponse) {
		activity.dismissProgressDialog()
		SpeakerActivity.openMeeting(activity)
	}
}
