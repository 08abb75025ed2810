/*
 * Handles the server's reply to a logout started by UserLogoutAction, reaching the activity
 * through that action. Both outcomes close the progress dialog. Success passes 0 to
 * UserService.logout on the sending service, and failure shows a connection error.
 */
package app.ui.callbacks

import app.util.AppUtils
import app.auth.ResponseListener
import app.auth.UserService
import app.sync.ApiClient
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R

/**
 * Logout response to react to response of attempt to logout.
 *
 * @param holder
 * @param api
 */
class SpeakerLogoutCallback(val holder :UserLogoutAction, val api: UserService): ResponseListener<JSONObject> {

    override fun onSuccess(result: JSONObject?) {
        val json = result as JSONObject?
        holder.activity.dismissProgressDialog()
        api.logout(0)
    }

    override fun onError(error: ApiClient.ApiResponse?) {
        holder.activity.dismissProgressDialog()
        val message = holder.activity.getString(R.string.error_connection)
        // The error is shown without a view argument.
        AppUtils.showError(holder.activity, message)
    }
}
