/*
 * Implements `ErrorCallback` for the splash screen's event-code submission. On success it hides
 * the code frame and info button, shows the progress bar, configures the account with the code and
 * launches data loading. On error it picks a message based on whether JSON is present, the
 * response code and the JSON text, and shakes the code frame when the code is rejected.
 */
package app.ui.callbacks

import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.SplashActivity
import app.model.ConferenceGroup
import app.sync.ApiClient
import app.sync.ErrorCallback
import common.ui.UiUtils

/**
 * Handles the answer to a submitted event code on the splash screen.
 */
class SplashResetCallback(
    private val activity: SplashActivity,
    private val code: String?
) : ErrorCallback {

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgress()
        val json = error.json
        if (json != null) {
            // A 403 with a JSON body is checked before the body text, so it always shows the
            // access-denied message.
            if (error.code == 403) {
                UiUtils.showMessage(activity, activity.getString(R.string.error_access_denied2))
            } else {
                // A substring test on the whole JSON text. This branch needs `code` to be
                // non-null, or the `!!` throws.
                if (json.toString().contains("901")) {
                    activity.showDeniedWithCode(activity, code!!)
                } else {
                    UiUtils.showMessage(
                        activity,
                        activity.getString(R.string.error_incorrect_reset_code)
                    )
                    // The shake is played on the code-entry frame to mark the rejected code.
                    val shake = AnimationUtils.loadAnimation(
                        activity.applicationContext, R.anim.shake
                    )
                    activity.findViewById<FrameLayout>(R.id.frameGuid)?.startAnimation(shake)
                }
            }
        } else {
            // Without a JSON body, the connection error is shown whatever the response code.
            UiUtils.showMessage(activity, activity.getString(R.string.error_connection))
        }
    }

    override fun onSuccess(json: JSONObject?) {
        activity.dismissProgress()
        activity.findViewById<FrameLayout>(R.id.frameGuid)?.visibility = View.GONE
        activity.findViewById<Button>(R.id.buttonCodeInfo)?.visibility = View.GONE
        activity.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE

        val app = MKApp.instance!!
        // The account is configured with `code` as given, even when it is null.
        app.accountInfo.configure(activity.applicationContext, code, null)
        // A null `code` falls back to "0" for `launchData`.
        activity.launchData(code ?: "0", false)
    }

    override fun onError(conferenceGroup: ConferenceGroup) {
        // Not used by this callback.
    }
}
