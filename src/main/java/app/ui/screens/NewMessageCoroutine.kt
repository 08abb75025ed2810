/*
 * Handles one incoming chat message given as JSON text. On the IO dispatcher it stores the message
 * in the chat store and decides whether a follow-up sync is needed. Back on the caller's context
 * it broadcasts local refresh events, marks messages as read, reloads the fragment's data and
 * launches a refresh. The sync flag and the timestamp are written inside the IO block and read
 * only after it returns.
 */
package app.ui.screens

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import pl.elnobex.mkonferencja.activities.ChatActivity

internal class NewMessageCoroutine(
    private val fragment: ChatFragment,
    private val message: String
) {
    suspend operator fun invoke() {
        val context = fragment
        var sync = true
        var timestamp = 0L
        withContext(Dispatchers.IO) {
            val messages = JSONArray()
            // JSONObject throws JSONException on malformed text, which ends the call before
            // anything is stored or broadcast.
            val messageJson = JSONObject(message)
            messages.put(messageJson)
            timestamp = messageJson.optLong("createdAt_ts")
            context.chatStore?.saveMessages(messages)
            val createdBy = messageJson.optInt("createdBy")
            val currentUser = context.user
            // && binds tighter than ||, so sync is turned off when the sender is the current user,
            // or when the status is "d" whoever the user is.
            if (currentUser != null && createdBy == currentUser.id || messageJson.optString("status") == "d") {
                sync = false
            }
        }
        LocalBroadcastManager.getInstance(context.requireContext())
            .sendBroadcast(Intent("refresh-read"))

        val softRefreshIntent = Intent("refresh-messages")
        // A message without createdAt_ts sends 0 here.
        softRefreshIntent.putExtra("lastMessage", timestamp)
        LocalBroadcastManager.getInstance(context.requireContext())
            .sendBroadcast(softRefreshIntent)
        context.messagesRead = true

        (context.activity as? ChatActivity)?.resultOk = context.messagesRead
        context.reloadData()
        ChatFragment.launchRefresh(context, sync)
    }
}
