/*
 * Handles the reply to a wall reload for WallFragment. Both paths clear pendingRequest and stop
 * the swipe spinner. On success it reloads the wall, first noting whether the list was scrolled to
 * the top. On error it only shows or hides the empty text based on the current message count.
 */
package app.ui.screens

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R

class WallLoadCallback(val wallFragment: WallFragment) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        wallFragment.pendingRequest = null
        if (wallFragment.activity != null && response != null) {
            val recyclerView =
                wallFragment.view?.findViewById<RecyclerView?>(R.id.recyclerViewWall)
            val layoutManager = if ((recyclerView != null)) recyclerView.layoutManager else null
            val linearLayoutManager = layoutManager as? LinearLayoutManager
            if (linearLayoutManager != null) {
                // This returns 0 only when the first row is visible. An empty list yields
                // RecyclerView.NO_POSITION (-1), so scrollToTop is left unchanged.
                val firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition()
                if (firstVisibleItem == 0) {
                    wallFragment.scrollToTop = true
                }
            }
            wallFragment.reloadData()
        }
        // Stops the spinner even when the activity is gone or the reply is null, as long as a view
        // exists.
        val swipeRefresh = wallFragment.view
            ?.findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshLayoutWall)
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false)
        }
    }

    override fun onError(errorResponse: ApiResponse) {
        wallFragment.pendingRequest = null
        if (wallFragment.activity != null) {
            val swipeRefresh = wallFragment.view
                ?.findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshLayoutWall)
            swipeRefresh?.setRefreshing(false)
            // wallMessages must be non-null here. With zero messages the empty text shows;
            // otherwise it is hidden.
            if (wallFragment.wallMessages!!.size == 0) {
                wallFragment.view?.findViewById<TextView?>(R.id.empty)
                    ?.setVisibility(View.VISIBLE)
            } else wallFragment.view
                ?.findViewById<TextView?>(R.id.empty)?.visibility = View.GONE
        }
    }
}
