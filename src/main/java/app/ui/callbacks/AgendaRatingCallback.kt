/*
 * Handles the server reply to an agenda rating. On success it hides the progress dialog, saves the
 * comment and rating locally under keys built from the agenda item id, refreshes the action
 * buttons and confirms. On failure it picks a message from the error JSON.
 */
package app.ui.callbacks

import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse
import app.sync.DateFormats
import common.helpers.android.ui.AppUtils
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity

class AgendaRatingCallback(private val activity: AgendaDetailActivity, private val agendaComment: String, private val rating: Float) : ResponseListener<JSONObject> {
    override fun onSuccess(result: JSONObject?) {
        val json = result as JSONObject?
        activity.dismissProgressDialog()
        activity.preferences.putString("agenda_comment_" + activity.agendaItem?.id, agendaComment)
        // The Float rating is truncated by toInt(), so 4.5 is stored as 4.
        activity.preferences.putInt("agenda_rate_" + activity.agendaItem?.id, rating.toInt())
        activity.updateActionButtons()
        AppUtils.showInfo(activity, activity.getString(R.string.agenda_rated_send_ok))
    }

    override fun onError(error: ApiResponse) {
        activity.dismissProgressDialog()
        val json = error.json
        val errorText = if (json == null) {
            activity.getString(R.string.error_connection)
        } else if (json.toString().contains("1062")) {
            activity.getString(R.string.error_rate_not_yet, DateFormats.formatTimestamp(activity.getAppConfig()?.timezone, (activity.agendaItem?.startDate!!.time / 1000).toInt(), DateFormats.shortDateTime))
        } else {
            activity.getString(R.string.error)
        }
        AppUtils.showMessage(activity, errorText)
    }
}
