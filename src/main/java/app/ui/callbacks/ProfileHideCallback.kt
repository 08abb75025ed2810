/*
 * Handles the reply to a hide-profile request made for a UserProgressAction owner, working on that
 * owner's activity. Success hides the hide-profile button, reports the change and sends a local
 * broadcast; failure shows an error message.
 */
package app.ui.callbacks

import org.json.JSONObject
import android.content.Intent
import android.view.View
import com.google.android.material.button.MaterialButton
import pl.mkonferencja.kikeevents.R
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.util.AppUtils
import app.auth.ResponseListener
import app.sync.ApiClient

class ProfileHideCallback(private val owner: UserProgressAction) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        owner.activity.dismissProgressDialog()
        owner.activity.findViewById<MaterialButton>(R.id.buttonHideProfile)?.visibility = View.GONE
        val msg = owner.activity.getString(R.string.alert_user_data_changed)
        AppUtils.showSuccess(owner.activity, msg)
        // Only receivers registered with LocalBroadcastManager in this process get this intent.
        LocalBroadcastManager.getInstance(owner.activity.applicationContext).sendBroadcast(Intent("ACTION_PROFILE_STATUS_CHANGED"))
    }

    override fun onError(error: ApiClient.ApiResponse) {
        owner.activity.dismissProgressDialog()
        // A JSON body means the server answered, so a generic error is shown.
        if (error.json != null) {
            AppUtils.showError(owner.activity, owner.activity.getString(R.string.error))
        } else {
            AppUtils.showError(owner.activity, owner.activity.getString(R.string.error_connection))
        }
    }
}
