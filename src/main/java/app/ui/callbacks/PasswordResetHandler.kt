/*
 * Sends a password reset for a contact given by email or phone. It shows progress, then builds a
 * JSON body holding the contact, new password, token and active group guid. The body is posted to
 * reset-password.json under the app config's base URL, with the language query appended. The
 * listener dismisses progress and shows either the success text or an error text chosen from the
 * response.
 */
package app.ui.callbacks

import app.auth.ResponseListener
import app.auth.SimpleResponseHandler
import app.auth.UserService
import app.dialog.ResetPasswordDialog
import app.sync.ApiClient.ApiResponse
import app.sync.ConferenceRepository
import app.util.AppUtils
import app.util.LogMessage
import org.json.JSONException
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.LoginActivity

class PasswordResetHandler(
    private val activity: LoginActivity,
    private val contactType: Int,
    private val contact: String
) : ResetPasswordDialog.ResetPasswordListener {

    override fun onPasswordReset(newPassword: String, repeatPassword: String, token: String) {
        val activity = this.activity
        val msg = activity.getString(R.string.sending)
        activity.showProgress(msg)

        val userService = UserService(activity.applicationContext)

        val listener = object : ResponseListener<JSONObject> {
            override fun onSuccess(data: JSONObject?) {
                val json = data as JSONObject?
                this@PasswordResetHandler.activity.dismissProgressDialog()
                val msg = this@PasswordResetHandler.activity.getString(R.string.password_changed)
                AppUtils.showMessage(this@PasswordResetHandler.activity, msg)
            }

            override fun onError(error: ApiResponse) {
                this@PasswordResetHandler.activity.dismissProgressDialog()
                var msg = this@PasswordResetHandler.activity.getString(R.string.error)
                // Code 0 is shown as a connection error. Error codes 994 and 993 get their own
                // texts, and anything else keeps the generic error.
                if (error.code == 0) {
                    msg = this@PasswordResetHandler.activity.getString(R.string.error_connection)
                } else if (error.hasErrorCode(994)) {
                    msg = this@PasswordResetHandler.activity.getString(R.string.error_code_invalid)
                } else if (error.hasErrorCode(993)) {
                    msg = this@PasswordResetHandler.activity.getString(R.string.error_password_reset_blocked)
                }
                AppUtils.showError(this@PasswordResetHandler.activity, msg)
            }
        }

        val json = JSONObject()
        try {
            // A contactType of 0 sends the contact as email; any other value sends it as phone.
            if (contactType == 0) {
                json.put("email", contact)
            } else {
                json.put("phone", contact)
            }
            json.put("new", newPassword)
            json.put("token", token)
            json.put("guid", ConferenceRepository.activeGroupGuidPlain())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val group = LogMessage.appConfigFor(MKApp.instance!!)
        val url = group.baseUrl + "/api/1/reset-password.json" + userService.buildLangQuery()
        val responseHandler = SimpleResponseHandler(userService, listener)
        // Progress stays visible until the listener's onSuccess or onError dismisses it.
        userService.postJson(url, json).enqueue(responseHandler)
    }
}
