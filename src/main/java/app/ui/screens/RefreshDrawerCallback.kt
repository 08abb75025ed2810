/*
 * Response listener for the participant fetch started when the drawer opens; on success it updates
 * points visibility while the fragment is attached.
 */
package app.ui.screens

import app.sync.ApiClient.ApiResponse
import app.auth.ResponseListener
import org.json.JSONObject
import pl.elnobex.mkonferencja.fragments.NavigationDrawerFragment

class RefreshDrawerCallback(
    private val fragment: NavigationDrawerFragment
) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        response as JSONObject?
        if (fragment.activity != null) {
            fragment.updatePointsVisibility()
        }
    }

    /**
     * Errors are ignored; the drawer keeps its current points display.
     */
    override fun onError(error: ApiResponse) {}
}
