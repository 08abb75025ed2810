/*
 * Ends a speakers-list refresh on ParticipantsFragment. Both outcomes clear its pending request
 * and stop the swipe spinner. On success, while the fragment is still attached, it reloads data
 * when a body came back, or only redraws the adapter when the body is null.
 */
package app.ui.screens

import org.json.JSONObject
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.auth.ResponseListener
import app.sync.ApiClient
import pl.mkonferencja.kikeevents.R

class SpeakersRefreshCallback(private val fragment: ParticipantsFragment) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        fragment.pendingRequest = null
        val layout = fragment.findViewCached(R.id.swipeRefreshLayoutSpeakers) as? SwipeRefreshLayout
        layout?.isRefreshing = false
        if (fragment.activity != null) {
            if (response != null) {
                fragment.reloadData()
            } else {
                fragment.adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onError(response: ApiClient.ApiResponse) {
        fragment.pendingRequest = null
        val layout = fragment.findViewCached(R.id.swipeRefreshLayoutSpeakers) as? SwipeRefreshLayout
        layout?.isRefreshing = false
    }
}
