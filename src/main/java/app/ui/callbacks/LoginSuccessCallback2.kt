/*
 * Continues login by calling fetchConference when the request succeeds. On failure it shows an
 * error dialog and goes no further.
 */
package app.ui.callbacks

import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse
import app.util.showErrorDialog
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.LoginActivity

internal class LoginSuccessCallback2(private val activity: LoginActivity) : ResponseListener<JSONObject> {
	
	override fun onSuccess(obj: JSONObject?) {
		val response = obj as JSONObject?
		activity.fetchConference()
	}
	
	override fun onError(error: ApiResponse) {
		var errMsg = activity
			.getString(R.string.error)
		// Code 0 gets the connection message; every other code shows the generic error.
		if (error.code == 0) {
			errMsg = activity
				.getString(R.string.error_connection)
		}
		
		activity.showErrorDialog(errMsg)
	}
}
