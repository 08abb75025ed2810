/*
 * Closes the progress dialog and opens the chat whatever the request's result, so a failed request
 * never keeps the user from the chat.
 */
package app.ui.callbacks

import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse
import org.json.JSONObject
import pl.elnobex.mkonferencja.activities.MeetingPreviewActivity

internal class MeetingPreviewCallback(private val activity: MeetingPreviewActivity) :
	ResponseListener<JSONObject> {
	override fun onSuccess(obj: JSONObject?) {
		val response = obj as JSONObject?
		activity.dismissProgressDialog()
		MeetingPreviewActivity.openChat(activity)
	}
	
	/**
	 * The error itself is not shown.
	 */
	override fun onError(error: ApiResponse) {
		activity.dismissProgressDialog()
		MeetingPreviewActivity.openChat(activity)
	}
}
