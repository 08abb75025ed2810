/*
 * Shows a business-card notification once a request finishes. On success it first sends a local
 * "refresh-business-card" broadcast so receivers in the same process can reload; on error it only
 * shows the notification.
 */
package app.sync

import android.content.Intent
import androidx.collection.ArrayMap
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.auth.ResponseListener
import org.json.JSONObject
import pl.elnobex.mkonferencja.manager.PushMessagingService

class BusinessCardNotificationCallback(
    private val service: PushMessagingService,
    private val data: ArrayMap<String, String>,
    private val message: String,
    private val sender: String
) : ResponseListener<JSONObject> {
    override fun onSuccess(result: JSONObject?) {
        LocalBroadcastManager.getInstance(service.applicationContext)
            .sendBroadcast(Intent("refresh-business-card"))
        service.showBusinessCardNotification(
            data.getOrDefault("title", null),
            message, sender, data.getOrDefault("action_id", null)?.toInt() ?: 0
        )
    }

    override fun onError(error: ApiClient.ApiResponse) =
        service.showBusinessCardNotification(
            data.getOrDefault("title", null),
            message,
            sender, data.getOrDefault("action_id", null)?.toInt() ?: 0
        )
}
