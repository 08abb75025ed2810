/*
 * Tells the user how a wall report request from a WallFragment ended: progress is dismissed on
 * either outcome, then a confirmation or an error message is shown anchored to the wall send
 * layout.
 */
package app.ui.screens

import android.widget.LinearLayout
import app.sync.ApiClient
import app.auth.ResponseListener
import app.auth.UserService
import app.util.showErrorMessage as showError
import app.util.showMessage
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R

class WallReportCallback(private val fragment: WallFragment) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        // Hide progress dialog
        fragment.dismissProgress()

        fragment.showMessage(
            fragment.getString(R.string.alert_report_wall_send),
            anchorView = fragment.view?.findViewById<LinearLayout>(R.id.linearWallSend))
    }

    override fun onError(error: ApiClient.ApiResponse) {
        // Hide progress dialog
        fragment.dismissProgress()
        // A missing JSON body selects the connection error; any error response that carries a body
        // gets the generic message.
        if (error.json == null) {
            fragment.showError(
                fragment.getString(R.string.error_connection),
                anchorView = fragment.view?.findViewById<LinearLayout>(R.id.linearWallSend))
        } else {

            fragment.showError(
                fragment.getString(R.string.error),
                anchorView = fragment.view?.findViewById<LinearLayout>(R.id.linearWallSend))
        }
    }
}
