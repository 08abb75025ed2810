/*
 * When a meeting is added successfully, other screens are told to refresh through a local
 * "refresh-meetings" broadcast, the activity returns `RESULT_OK`, a toast confirms the addition
 * and the activity finishes. When it fails, server codes found in the error JSON are mapped to
 * specific messages, and everything else falls back to a connection or generic error.
 */
package app.ui.callbacks

import org.json.JSONObject
import android.app.Activity
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.MeetingActivity
import app.auth.ResponseListener
import app.sync.ApiClient
import common.broadcast.LogMessage
import common.ui.UiUtils

class MeetingAddCallback(private val activity: MeetingActivity) : ResponseListener<JSONObject> {

    override fun onSuccess(jsonObject: JSONObject?) {
        activity.dismissProgressDialog()
        val ctx = activity.applicationContext
        // Sent through the application context's `LocalBroadcastManager`, so only receivers in
        // this app get the refresh message.
        LogMessage.send(
            "refresh-meetings",
            LocalBroadcastManager.getInstance(ctx)
        )
        // Set before `finish()` so that the screen which started this activity receives
        // `RESULT_OK`.
        activity.setResult(Activity.RESULT_OK)
        Toast.makeText(
            activity,
            activity.getString(R.string.alert_meeting_added),
            Toast.LENGTH_SHORT
        ).show()
        activity.finish()
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
        val json = error.json
        // Each code is matched as a substring of the whole JSON text, and the checks run in order.
        // If a body contains both "1017" and "1026", only the first matching message is shown.
        if (json != null && json.toString().contains("1017")) {
            UiUtils.showMessage(activity, activity.getString(R.string.error_meeting_in_exists))
        } else if (json != null && json.toString().contains("1026")) {
            UiUtils.showMessage(activity, activity.getString(R.string.error_meeting_date1))
        } else if (json != null && json.toString().contains("1027")) {
            UiUtils.showMessage(activity, activity.getString(R.string.error_meeting_date2))
        } else if (json != null && json.toString().contains("1047")) {
            // For code 1047, the first entry in "errors" supplies the message. If that entry has
            // no "message", an empty string is shown.
            val array = json.optJSONArray("errors")
            if (array == null || array.length() == 0) {
                UiUtils.showMessage(activity, activity.getString(R.string.error))
            } else {
                val message = array.optJSONObject(0)?.optString("message").orEmpty()
                UiUtils.showMessage(activity, message)
            }
        } else if (error.code == 0) {
            UiUtils.showMessage(activity, activity.getString(R.string.error_connection))
        } else {
            UiUtils.showMessage(activity, activity.getString(R.string.error))
        }
    }
}
