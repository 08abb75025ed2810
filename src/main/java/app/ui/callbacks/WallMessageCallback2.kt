/*
 * Response listener for a wall request. Both outcomes dismiss progress; success then refreshes the
 * wall, and failure shows an error.
 */
package app.ui.callbacks

import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse
import app.util.AppUtils
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.WallMessageActivity

class WallMessageCallback2(private val activity: WallMessageActivity) : ResponseListener<JSONObject> {

    override fun onSuccess(data: JSONObject?) {
        val json = data as JSONObject?
        activity.dismissProgressDialog()
        activity.refreshWall()
    }

    override fun onError(error: ApiResponse) {
        activity.dismissProgressDialog()
        // A response without a JSON body is reported as a connection error; one with a body gets
        // the generic error.
        if (error.json == null) {
            val msg = activity.getString(R.string.error_connection)
            AppUtils.showError(activity, msg)
        } else {
            val msg = activity.getString(R.string.error)
            AppUtils.showError(activity, msg)
        }
    }
}
