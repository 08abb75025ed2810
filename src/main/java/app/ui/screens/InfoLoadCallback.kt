/*
 * Handles the result of a conference info download for a ConferenceInfoFragment: both outcomes
 * clear the fragment's pending download and stop its swipe-refresh spinner once it has an
 * activity, and a success may reload the conference from the database.
 */
package app.ui.screens

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.auth.ResponseListener
import app.auth.UserService
import app.sync.ApiClient
import app.sync.DatabaseHelper
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R

class InfoLoadCallback(
    private val fragment: ConferenceInfoFragment
) : ResponseListener<JSONObject> {

    override fun onSuccess(data: JSONObject?) {
        val json = data as JSONObject?
        fragment.pendingDownload = null
        // A detached fragment has no views to update, so the callback stops here.
        if (fragment.getActivity() == null) {
            return
        }
        // Reloads when nothing is shown yet or the server sent data; old markers are removed first
        // so they are not doubled.
        if (fragment.conference == null || json != null) {
            fragment.conference = DatabaseHelper.getConference()
            val currentConference = fragment.conference
            if (currentConference != null) {
                fragment.showConference(currentConference)
                for (m in fragment.markers) {
                    m.remove()
                }
                fragment.addMapMarkers()
            }
        }
        (fragment.findCachedView(R.id.swipeRefreshLayoutInfo) as SwipeRefreshLayout?)?.isRefreshing = false
    }

    override fun onError(error: ApiClient.ApiResponse) {
        fragment.pendingDownload = null
        if (fragment.getActivity() != null) {
            (fragment.findCachedView(R.id.swipeRefreshLayoutInfo) as SwipeRefreshLayout?)?.isRefreshing = false
        }
    }
}
