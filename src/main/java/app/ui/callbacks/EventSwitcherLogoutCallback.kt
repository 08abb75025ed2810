/*
 * Handles the server's reply to a logout request from the event switcher. Both outcomes close the
 * progress dialog. Success passes 0 to UserService.logout on the same service that sent the
 * request, and failure shows a connection error.
 */
package app.ui.callbacks

import app.util.AppUtils
import app.auth.ResponseListener
import androidx.viewpager2.widget.ViewPager2
import app.auth.UserService
import app.sync.ApiClient
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.EventSwitcherActivity

/**
 * Logout response to react to response of attempt to logout.
 *
 * @param activity
 * @param api
 */
class EventSwitcherLogoutCallback(val activity: EventSwitcherActivity, val api: UserService): ResponseListener<JSONObject> {

    override fun onSuccess(result: JSONObject?) {
        val json = result as JSONObject?
        activity.dismissProgressDialog()
        api.logout(0)
    }

    override fun onError(error: ApiClient.ApiResponse?) {
        activity.dismissProgressDialog()
        // The events pager is passed with the message to AppUtils.showError.
        val pager = activity.findViewById<ViewPager2>(R.id.viewPagerEvents)
        val message = activity.getString(R.string.error_connection)
        AppUtils.showError(activity, message, pager)
    }
}
