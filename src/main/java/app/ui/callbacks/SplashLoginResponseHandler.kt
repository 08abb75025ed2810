/*
 * A successful login starts setup of the pending conference. On failure it closes progress and
 * shows a message chosen by error codes found in the reply text, then goes back to code input.
 */
package app.ui.callbacks

import org.json.JSONObject
import app.common.ui.util.AppUtils
import app.sync.ApiClient
import app.auth.ResponseListener
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.SplashActivity

class SplashLoginResponseHandler(private val activity: SplashActivity) : ResponseListener<JSONObject> {
    override fun onSuccess(body: JSONObject?) {
        activity.startInitConference(activity.pendingConference, false)
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgress()
        val json = error.json?.toString()
        when {
            // Codes are matched as substrings of the whole JSON text, and 1009 is tested first.
            // Anything else, including a reply with no body, is shown as a connection error.
            json != null && json.contains("1009") -> {
                val msg = activity.getString(R.string.error_access_denied)
                AppUtils.showError(activity, msg)
            }
            json != null && json.contains("1018") -> {
                val msg = activity.getString(R.string.error_incorrect_code)
                AppUtils.showError(activity, msg)
            }
            else -> {
                val msg = activity.getString(R.string.error_connection)
                AppUtils.showError(activity, msg)
            }
        }
        activity.showCodeInput(activity)
    }
}
