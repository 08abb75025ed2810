/*
 * Asks for a wall comment to be deleted. It shows a deleting progress message, then passes
 * messageId and a WallMessageCallback2 to the activity's repository. No request is made when
 * repository is null.
 */
package app.ui.callbacks

import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.WallMessageActivity

class WallMessageDeleteAction(
    private val activity: WallMessageActivity,
    private val messageId: Int,
) : () -> Unit {

    override fun invoke() {
        activity.showProgress(R.string.deleting)
        activity.repository?.deleteComment(messageId, WallMessageCallback2(activity))
    }
}
