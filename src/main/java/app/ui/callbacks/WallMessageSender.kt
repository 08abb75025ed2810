/*
 * Reports a wall message with the entered text. Empty text just shows a fill-all-data message.
 * Otherwise progress is shown, and the activity's repository, when present, reports the entry and
 * index to WallReportCallback.
 */
package app.ui.callbacks

import app.model.WallMessage
import common.utils.AppUtils
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.WallMessageActivity

class WallMessageSender(
    private val activity: WallMessageActivity,
    private val message: WallMessage,
    private val index: Int
) : (String) -> Unit {
    override fun invoke(text: String) {
        if (text.isEmpty()) {
            AppUtils.showMessage(
                activity,
                activity.getString(R.string.fill_all_data)
            )
        } else {
            activity.showProgress(R.string.sending)
            val repo = activity.repository
            repo?.reportWallEntry(message, text, index, WallReportCallback(activity))
        }
    }
}
