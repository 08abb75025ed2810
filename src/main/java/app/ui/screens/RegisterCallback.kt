/*
 * Handles the result of a registration request for the register fragment. Both outcomes first
 * dismiss the progress indicator. Success shows an info dialog that names the registered email,
 * with its OK action handled by NotifyListenerLambda. Failure picks an error message from the
 * response and shows it as an alert.
 */
package app.ui.screens

import org.json.JSONObject
import app.sync.ApiClient
import app.auth.ResponseListener
import app.auth.UserService
import app.util.AppUtils
import pl.mkonferencja.kikeevents.R

internal class RegisterCallback(
    internal val fragment: RegisterFragment,
    internal val email: String,
) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        fragment.dismissProgress()
        AppUtils.showDialog(
            fragment,
            fragment.getString(R.string.info),
            fragment.getString(R.string.message_registration_succeced, email),
            null,
            fragment.getString(R.string.ok),
            null,
            NotifyListenerLambda(this),
            null,
            null,
            null,
        )
    }

    override fun onError(error: ApiClient.ApiResponse) {
        fragment.dismissProgress()
        // The checks below run in order and the first match wins, so this generic text stays only
        // when none match. For example, a 953 on both email and nick shows the email-used message.
        var text = fragment.getString(R.string.error)
        if (error.code == 0) {
            text = fragment.getString(R.string.error_connection)
        } else if (error.hasFieldError(
                950,
                "email"
            )
        ) {
            text = fragment.getString(R.string.error_email_not_exists)
        } else if (error.hasFieldError(
                953,
                "email"
            )
        ) {
            text = fragment.getString(R.string.error_email_used)
        } else if (error.hasFieldError(
                953,
                "nick"
            )
        ) {
            text = fragment.getString(R.string.error_nick_used)
        } else if (error.hasErrorCode(1009)) {
            text = fragment.getString(R.string.error_register_not_allowed)
        }
        AppUtils.showAlert(fragment, text)
    }
}
