/*
 * Handles text submitted to report a wall entry. Empty text shows an alert tied to the send
 * layout. Otherwise a sending message is shown and the entry is reported through the wall
 * repository with a WallReportCallback.
 */
package app.ui.screens

import android.widget.LinearLayout
import app.model.WallMessage
import app.util.AppUtils
import pl.mkonferencja.kikeevents.R

class SendTextHandler(
    private val fragment: WallFragment,
    private val item: WallMessage
) : (String) -> Unit {
    override fun invoke(text: String) {
        if (text.isEmpty()) {
            AppUtils.showAlert(fragment, fragment.getString(R.string.fill_all_data), fragment.findCachedView(R.id.linearWallSend) as LinearLayout?)
        } else {
            fragment.showMessageRes(R.string.sending)
            val repository = fragment.wallRepository ?: return
            repository.reportWallEntry(item, text, 0, WallReportCallback(fragment))
        }
    }
}
