/*
 * Reports the result of sending a business card from the profile screen. Success shows a
 * confirmation, and both outcomes close the progress dialog. An error shows either the
 * already-sent message or a connection error.
 */
package app.ui.callbacks

import app.util.AppUtils
import app.auth.ResponseListener
import app.auth.UserService
import app.sync.ApiClient
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.ProfileActivity

class ProfileBusinessCardCallback(private val activity: ProfileActivity) :
    ResponseListener<JSONObject> {
    override fun onSuccess(result: JSONObject?) {
        var  json = result as JSONObject?
        var message = activity.getString(R.string.alert_business_card_send)
        AppUtils.showSuccess(activity , message)
        activity.dismissProgressDialog()
    }
    override fun onError(error: ApiClient.ApiResponse?) {
        activity.dismissProgressDialog()
        // The error JSON is matched as text, so 1022 appearing anywhere in it selects the
        // already-sent message. A null error or body falls back to the connection error.
        if (error?.json?.toString()?.contains("1022") == true) {
            val message = activity.getString(R.string.alert_business_card_already_send)
            AppUtils.showError(activity,message)
        } else {
            val message = activity.getString(R.string.error_connection)
            AppUtils.showError(activity,message)
        }
    }
}
