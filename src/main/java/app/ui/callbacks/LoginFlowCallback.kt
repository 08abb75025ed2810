/*
 * Drives the steps after a login request on LoginActivity. onSuccess closes the progress dialog
 * and asks a yes/no question, and onFailure maps the error to a message. onTokenReceived logs an
 * event; when registerAfterLogin is set it checks a security code before calling fetchConference.
 * The check uses the group name when no token is given, and the token otherwise. Without
 * registerAfterLogin it calls fetchConference at once.
 */
package app.ui.callbacks

import android.text.TextUtils
import app.model.Credentials
import app.auth.AuthCallback
import app.auth.ResponseListener
import app.auth.UserService
import app.sync.ApiClient.ApiResponse
import app.util.jsonString
import app.util.showDialog
import app.util.showErrorDialog
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.LoginActivity
import unnamed.LoginLoadingAction

internal class LoginFlowCallback(private val activity: LoginActivity, private val registerAfterLogin: Boolean, private val token: String?, private val api: UserService, private val userId: String?) : AuthCallback {
	override fun onSuccess(json: JSONObject) {
		activity.dismissProgressDialog()
		var message = jsonString(json, "message")
		// A null or empty server message falls back to the register_account_to_event string.
		if (TextUtils.isEmpty(message)) {
			message = activity.getString(R.string.register_account_to_event)
		}
		val noText = activity.getString(R.string.no)
		val yesText = activity.getString(R.string.yes)
		// Yes runs LoginLoadingAction with 1 and dismissing the dialog runs it with 0. No listener
		// is passed for the no button.
		val cancelAction = LoginLoadingAction(0, activity)
		activity.showDialog(
			msg = message,
			negativeText = noText,
			positiveText = yesText,
			positiveListener = LoginLoadingAction(1, activity),
			dismissListener = cancelAction
		)
	}
	
	override fun onFailure(error: ApiResponse) {
		activity.dismissProgressDialog()
		
		var errMsg = activity
			.getString(R.string.error)
			
		// Checks run in order: code 0 gives the connection message, then error code 903 or 901
		// gives access denied, then the exact message "Bad credentials". Anything else keeps the
		// generic error.
		if (error.code == 0) {
			errMsg = activity
				.getString(R.string.error_connection)
		} else if (error.hasErrorCode(903) || error.hasErrorCode(901)) {
			errMsg = activity
				.getString(R.string.error_access_denied)
		} else if (TextUtils.equals(error.message, "Bad credentials")) {
			errMsg = activity.getString(R.string.error_incorrect_credentials)
		}
		
		activity.showErrorDialog(errMsg)
	}
	
	override fun onTokenReceived(session: Credentials) {
		MKApp.instance!!.logManager.logEvent(11, 5, 0, 0)
		
		if (TextUtils.isEmpty(token) && registerAfterLogin) {
			// The group name is sent with every hyphen removed, so a-b-c becomes abc.
			api.checkSecurityCode(
				userId,
				activity.groupName?.replace("-", ""),
				object : ResponseListener<JSONObject> {
					override fun onSuccess(obj: JSONObject?) {
						val response = obj as JSONObject?
						activity.fetchConference()
					}
					
					override fun onError(error: ApiResponse) {
						activity.dismissProgressDialog()
						activity.showError(error)
					}
				})
			
		} else if (!TextUtils.isEmpty(token) && registerAfterLogin) {
			
			// Both code checks call fetchConference on success, and close the dialog and show the
			// error on failure.
			api.checkSecurityCodeWithApi(
				userId,
				token,
				object : ResponseListener<JSONObject> {
					override fun onSuccess(obj: JSONObject?) {
						val response = obj as JSONObject?
						activity.fetchConference()
					}
					
					override fun onError(error: ApiResponse) {
						activity.dismissProgressDialog()
						activity.showError(error)
					}
				})
		} else {
			activity.fetchConference()
		}
	}
}
