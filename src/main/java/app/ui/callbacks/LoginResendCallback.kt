package app.ui.callbacks

import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse
import common.utils.AppUtils
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.LoginActivity

/**
 * Answer to the "resend activation email" request of the login screen.
 */
class LoginResendCallback(private val activity: LoginActivity) : ResponseListener<JSONObject> {

    override fun onSuccess(obj: JSONObject?) {
        AppUtils.showMessage(activity, activity.getString(R.string.message_activation_link_resent))
    }

    /**
     * A code of 0 means no response; 922 means no account has that email.
     */
    override fun onError(error: ApiResponse) {
        val strError = when {
            error.code == 0 -> activity.getString(R.string.error_connection)
            error.hasErrorCode(922) -> activity.getString(R.string.error_email_not_exists)
            else -> activity.getString(R.string.error)
        }
        AppUtils.showMessage(activity, strError)
    }
}
