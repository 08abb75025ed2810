/*
 * Ends a partners refresh: both outcomes clear fragment.pendingDownload and stop the swipe
 * spinner, and only success calls reloadData, and only while the fragment is attached.
 */
package app.ui.screens

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.auth.ResponseListener
import app.sync.ApiClient
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R

class PartnersRefreshCallback(
    private val fragment: PartnersFragment
) : ResponseListener<JSONObject> {

    override fun onSuccess(responseObject: JSONObject?) {
        val response = responseObject as JSONObject?
        fragment.pendingDownload = null
        val refreshView = fragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutPartners)
        refreshView?.setRefreshing(false)
        // The data is reloaded while the fragment is attached (the first fetch already stored it).
        if (fragment.activity != null) {
            fragment.reloadData()
        }
    }

    /**
     * On failure the current list stays as it was; only the request marker and the spinner are
     * reset.
     */
    override fun onError(error: ApiClient.ApiResponse) {
        fragment.pendingDownload = null
        val refreshView = fragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutPartners)
        refreshView?.setRefreshing(false)
    }
}
