/*
 * Handles the server reply to a meeting change. On success it parses the returned meeting into the
 * activity and broadcasts a local "refresh-meetings" signal. It then hands the meeting back as an
 * OK result and closes the screen. On error it picks a message from the reply body, the connection
 * state or a generic text.
 */
package app.ui.callbacks

import android.app.Activity
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.common.ui.util.AppUtils
import app.model.Tag
import app.sync.ApiClient
import app.sync.MeetingRepository
import app.auth.ResponseListener
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.MeetingActivity

class MeetingResponseHandler(
    private val activity: MeetingActivity,
    private val helper: MeetingRepository,
) : ResponseListener<JSONObject> {
    override fun onSuccess(body: JSONObject) {
        val tag = Tag()
        activity.meeting = helper.parseMeeting(body as JSONObject, tag)
        // The participant is set from the activity before the meeting goes into the broadcast
        // result.
        activity.meeting?.participant = activity.participant
        activity.dismissProgressDialog()
        LocalBroadcastManager.getInstance(activity.applicationContext)
            .sendBroadcast(Intent("refresh-meetings"))
        val result = Intent()
        result.putExtra("meeting", activity.meeting)
        activity.setResult(Activity.RESULT_OK, result)
        AppUtils.showMessage(activity, activity.getString(R.string.alert_meeting_change))
        activity.finish()
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
        val body = error.json
        val msg: String
        // Any body whose text contains 1047 shows the server's first error message. If the errors
        // array is missing or empty, the generic error is shown instead.
        if (body != null && body.toString().contains("1047")) {
            val errors = body.optJSONArray("errors")
            if ((errors?.length() ?: 0) > 0) {
                val item = errors!!.optJSONObject(0)
                msg = item.optString("message")
                AppUtils.showError(activity, msg)
            } else {
                msg = activity.getString(R.string.error)
                AppUtils.showError(activity, msg)
            }
        } else if (error.code == 0) {
            msg = activity.getString(R.string.error_connection)
            AppUtils.showError(activity, msg)
        } else {
            msg = activity.getString(R.string.error)
            AppUtils.showError(activity, msg)
        }
    }
}
