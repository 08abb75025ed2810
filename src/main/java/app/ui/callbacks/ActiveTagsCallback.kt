/*
 * When the request succeeds, the progress dialog is closed, the activity reloads its user tags and
 * the active-tags label shows how many there are. When it fails, the dialog is closed and a
 * message is shown: a connection error if the response has no JSON body, otherwise a generic
 * error.
 */
package app.ui.callbacks

import org.json.JSONObject
import android.widget.TextView
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.UserActivity
import app.auth.ResponseListener
import app.sync.ApiClient
import common.ui.UiUtils

class ActiveTagsCallback(private val activity: UserActivity) : ResponseListener<JSONObject> {

    override fun onSuccess(jsonObject: JSONObject) {
        activity.dismissProgressDialog()

        // Runs before userTags is read for the count below.
        activity.loadUserTags()

        val tv = activity.findViewById<TextView>(R.id.textViewActiveTags)
        // The count is `userTags?.length()`, so it is null when the activity has no tags object.
        // The label is skipped if the view is not found.
        tv?.text = activity.getString(
            R.string.active_tags,
            activity.userTags?.length()
        )
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
        // A missing JSON body is treated as a connection failure, whatever the response code.
        if (error.json == null) {
            UiUtils.showMessage(activity, activity.getString(R.string.error_connection))
        } else {
            UiUtils.showMessage(activity, activity.getString(R.string.error))
        }
    }
}
