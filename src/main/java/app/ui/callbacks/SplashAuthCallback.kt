/*
 * Handles the splash screen's access check for a conference. A response holding a user key starts
 * the conference. Any other success asks a yes/no question: yes runs SplashCheckInAction with 1
 * and dismissal runs it with 0. Errors lead to a code input, an access-denied screen or a
 * connection error.
 */
package app.ui.callbacks

import app.model.Conference
import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse
import app.util.jsonString
import app.util.showDialog
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.SplashActivity
import unnamed.SplashCheckInAction

internal class SplashAuthCallback(private val activity: SplashActivity, private val user: Conference) : ResponseListener<JSONObject> {
	
	override fun onSuccess(obj: JSONObject?) {
		val response = obj as JSONObject?
		if (response?.has("user") == true) {
			activity.startConference(user)
		} else {
			var message = jsonString(response, "message")
			
			if (message.isEmpty()) {
				message = activity.getString(R.string.register_account_to_event)
			}
			val noText = activity.getString(R.string.no)
			val yesText = activity.getString(R.string.yes)
			val cancelAction = SplashCheckInAction(0, activity, user)
			activity.showDialog(
				msg = message,
				negativeText = noText,
				positiveText = yesText,
				positiveListener = SplashCheckInAction(1, activity, user),
				dismissListener = cancelAction
			)
		}
	}
	
	override fun onError(error: ApiResponse) {
		// Only a 403 with a JSON body counts as a refusal, and security modes 4 and 5 get the code
		// input. Any other error, even a 403 without a body, shows the connection error.
		if (error.json != null && error.code == 403) {
			if (user.securityMode == 4 || user.securityMode == 5) {
				activity.showCodeInput(activity)
			} else {
				activity.showAccessDenied(activity)
			}
		} else {
			activity.showConnectionError(activity)
		}
	}
}
