/*
 * Handles the conference check reply. Success closes progress and starts conference setup with the
 * given config. An error closes progress and then routes to one of three screens.
 */
package app.ui.callbacks

import org.json.JSONObject
import app.model.Conference
import app.sync.ApiClient
import app.auth.ResponseListener
import pl.elnobex.mkonferencja.activities.SplashActivity

class SplashResponseHandler(
    private val activity: SplashActivity,
    private val config: Conference,
) : ResponseListener<JSONObject> {
    override fun onSuccess(body: JSONObject) {
        activity.dismissProgress()
        activity.startInitConference(config, false)
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgress()
        // A 403 sends types 4 and 5 to the login screen, every other type to setup
        if (error.json != null && error.code == 403 && config.securityMode !=
            4 && config.securityMode != 5) {
            // Security modes 4 and 5 skip this branch and reach the code input below.
            activity.showAccessDenied(activity)
        } else if (error.json != null && error.code == 403) {
            activity.showCodeInput(activity)
        } else {
            // A reply with no JSON body, or with any code other than 403, ends up here.
            activity.showConnectionError(activity)
        }
    }
}
