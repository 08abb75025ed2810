/*
 * Shows the result of reporting a wall message and dismisses the progress dialog before any
 * message appears.
 */
package app.ui.callbacks

import app.auth.ResponseListener
import app.sync.ApiClient
import app.util.AppUtils
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.WallMessageActivity

class WallReportCallback(private val activity: WallMessageActivity) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        response as JSONObject?
        activity.dismissProgressDialog()
        // Success ignores the response content and only shows the sent confirmation.
        val alert = activity.getString(R.string.alert_report_wall_send)
        AppUtils.showMessage(activity, alert)
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
        // A missing error body is treated as a connection failure. Any body, whatever it contains,
        // gets the generic error text.
        if (error.json == null) {
            val alert = activity.getString(R.string.error_connection)
            AppUtils.showError(activity, alert)
        } else {
            val alert = activity.getString(R.string.error)
            AppUtils.showError(activity, alert)
        }
    }
}
