/*
 * Response handler for a profile update. On success it sets askForPublicProfile in the app
 * config's prefs, closes the progress dialog, reports the change and reopens the profile module.
 * On failure it closes the dialog and shows a toast.
 */
package app.ui.callbacks

import app.auth.ResponseListener
import app.model.Feature
import app.sync.ApiClient.ApiResponse
import app.ui.AppUtils
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.MainActivity

class ProfileUpdateCallback(
    private val activity: MainActivity,
    private val profile: Feature?
) : ResponseListener<JSONObject> {
    override fun onSuccess(o: JSONObject?) {
        val data = o as JSONObject?

        val appConfig = activity.getAppConfig()
        if (appConfig != null) {
            appConfig.prefs.putBoolean("askForPublicProfile", true)
        }

        activity.dismissProgressDialog()
        AppUtils.showInfo(
            activity,
            activity.getString(R.string.alert_user_data_changed)
        )

        MainActivity.openModule(activity, profile, true, true)
    }

    override fun onError(error: ApiResponse) {
        activity.dismissProgressDialog()
        // A JSON body means the server answered, so a generic error is shown; a missing body is
        // reported as a connection error.
        if (error.json != null) {
            AppUtils.showToast(
                activity,
                activity.getString(R.string.error)
            )
        } else {
            AppUtils.showToast(
                activity,
                activity.getString(R.string.error_connection)
            )
        }
    }
}
