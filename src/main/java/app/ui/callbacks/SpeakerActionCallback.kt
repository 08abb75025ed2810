package app.ui.callbacks

import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse
import org.json.JSONObject
import pl.elnobex.mkonferencja.activities.SpeakerActivity

/**
 * Answer to the chat rooms refresh started from the speaker screen's chat button.
 */
internal class SpeakerActionCallback(private val activity: SpeakerActivity) : ResponseListener<JSONObject> {
	/**
	 * Success and failure alike dismiss the progress dialog and open the chat with the speaker.
	 */
	override fun onSuccess(obj: JSONObject?) {
		activity.dismissProgressDialog()
		SpeakerActivity.openChat(activity)
	}

	override fun onError(error: ApiResponse) {
		activity.dismissProgressDialog()
		SpeakerActivity.openChat(activity)
	}
}
