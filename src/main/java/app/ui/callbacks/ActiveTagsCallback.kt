package app.ui.callbacks

import android.widget.TextView
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.UserActivity
import app.auth.ResponseListener
import app.sync.ApiClient
import common.ui.UiUtils

class ActiveTagsCallback(private val activity: UserActivity) : ResponseListener {

    override fun onSuccess(jsonObject: Any) {
        activity.dismissProgressDialog()

        // Runs before activeTags is read for the count below.
        activity.reloadTags()

        val tv = activity.findViewById<TextView>(R.id.textViewActiveTags)
        tv?.text = activity.getString(
            R.string.active_tags,
            activity.activeTags?.length()
        )
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
        // No body means a connection failure; any body gives the generic error.
        if (error.json == null) {
            UiUtils.showMessage(activity, activity.getString(R.string.error_connection))
        } else {
            UiUtils.showMessage(activity, activity.getString(R.string.error))
        }
    }
}
