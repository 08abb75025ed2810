/*
 * Handles the outcome of a request: on success it processes the messenger message in data only
 * when the room exists, while on error it processes the message regardless.
 */
package app.sync

import androidx.collection.ArrayMap
import app.auth.ResponseListener
import e.a.a.f.chat.ChatRepository
import org.json.JSONObject
import pl.elnobex.mkonferencja.manager.PushMessagingService

class ActionNotificationCallback(
    private val service: PushMessagingService,
    private val chatRepository: ChatRepository,
    private val roomId: Int?,
    private val data: ArrayMap<String, String>
) : ResponseListener<JSONObject> {
    override fun onSuccess(result: JSONObject?) {
        // A null roomId is looked up as room 0.
        if (chatRepository.getRoomById(roomId ?: 0) != null)
            service.proceedMessengerMessage(data, chatRepository)
    }

    override fun onError(error: ApiClient.ApiResponse) {
        service.proceedMessengerMessage(data, chatRepository)
    }

}
