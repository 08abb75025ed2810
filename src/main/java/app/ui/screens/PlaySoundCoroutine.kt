/*
 * Plays the default notification ringtone for ChatFragment when enabled and the chat is resumed.
 * The Ringtone is loaded on the IO dispatcher, and failures are only printed.
 */
package app.ui.screens

import android.media.RingtoneManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatFragment.playSound(enabled: Boolean) {
    if (!enabled || !ChatFragment.resumed) return
    try {
        val urlNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationSound =
            withContext(Dispatchers.IO) {
                RingtoneManager.getRingtone(
                    activity,
                    urlNotification,
                )
            }
        notificationSound.play()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
