/*
 * Shows a generic notification built from the push data whether the request succeeds or fails, so
 * the outcome never suppresses it. Keys absent from data are passed as null.
 */
package app.sync

import androidx.collection.ArrayMap
import app.auth.ResponseListener
import org.json.JSONObject
import pl.elnobex.mkonferencja.manager.PushMessagingService

class NotificationCallback(
    private val service: PushMessagingService,
    private val data: ArrayMap<String, String>
) : ResponseListener<JSONObject> {
    /**
     * The message text comes from service.getMessage(data) rather than from a single key.
     */
    override fun onSuccess(result: JSONObject?) = service.showNotification(
        data.getOrDefault("title", null),
        service.getMessage(data),
        data.getOrDefault("slug", null),
        data.getOrDefault("action", null),
        data.getOrDefault("action_id", null)
    )

    override fun onError(error: ApiClient.ApiResponse) = service.showNotification(
        data.getOrDefault("title", null),
        service.getMessage(data),
        data.getOrDefault("slug", null),
        data.getOrDefault("action", null),
        data.getOrDefault("action_id", null)
    )
}
