/*
 * Handles the input bar's two buttons: mode 0 sends a message and mode 1 opens the photo picker's
 * options. Both first get a warning from appPrefs and, when one is returned, show it in a snackbar
 * instead of acting. Sending goes through ChatFragment.sendMessage, with the attached file when
 * attachmentPath is set and otherwise with the typed text.
 */
package app.ui.screens

import android.text.TextUtils
import android.view.View
import app.utils.showSnackbar
import app.utils.showSnackbarAction
import pl.mkonferencja.kikeevents.R
import java.io.File

internal class SendClickListener(private val mode: Int, private val chat: ChatFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val warning = chat.appPrefs?.getCurfewWarning(chat.activity, 2)
                if (TextUtils.isEmpty(warning)) {
                    // Checks run in order: more than 1024 trimmed characters shows the too-long
                    // error, e.g. 1025 sends nothing; an attachment is sent next; then empty text
                    // or an ongoing send stops the click.
                    val text = chat.editTextChatMessage?.text.toString().trim { it <= ' ' }.length
                    if (text > 1024) {
                        val message = chat.getString(R.string.error_message_to_long)
                        chat.showSnackbar(message, view = chat.linearChatSend)
                        return
                    } else if (!chat.attachmentPath.isNullOrEmpty()) {
                        ChatFragment.sendMessage(chat, File(chat.attachmentPath!!))
                        return
                    } else if (TextUtils.isEmpty(chat.editTextChatMessage?.text)) {
                        return
                    } else if (chat.sending) {
                        return
                    } else {
                        ChatFragment.sendMessage(chat, null)
                    }
                } else {
                    chat.showSnackbarAction(warning ?: "", view = chat.linearChatSend)
                }
            }
            1 -> {
                val warning = chat.appPrefs?.getCurfewWarning(chat.activity, 2)
                if (TextUtils.isEmpty(warning)) {
                    chat.tempFile.showOptionsDialog()
                } else {
                    chat.showSnackbarAction(warning ?: "", view = chat.linearChatSend)
                }
            }
            else -> throw NullPointerException()
        }
    }
}
