/*
 * When a push-triggered refresh request succeeds, clears the app's cached config, so accentColor()
 * falls back to the bundled color until it reloads, and broadcasts ACTION_REFRESH_MENU locally.
 * Failures do nothing.
 */
package app.sync

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.auth.ResponseListener
import org.json.JSONObject
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.manager.PushMessagingService

class PushRefreshCallback(val service: PushMessagingService) : ResponseListener<JSONObject?> {
    
    override fun onSuccess(result: JSONObject?) {
        // Drop the cached config and let the menu reload it
        MKApp.instance!!.appConfig = null
        LocalBroadcastManager.getInstance(service.baseContext).sendBroadcast(Intent("ACTION_REFRESH_MENU"))
    }
    
    override fun onError(error: ApiClient.ApiResponse) {
        // Errors are ignored
    }
}
