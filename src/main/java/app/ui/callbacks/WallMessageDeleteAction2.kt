/*
 * Shows a deleting progress and then deletes the activity's wall message through the admin
 * endpoint for admins, or the regular one otherwise, with both reporting to deleteCallback.
 */
package app.ui.callbacks

import app.auth.UserService
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.WallMessageActivity

class WallMessageDeleteAction2(private val activity: WallMessageActivity) : () -> Unit {
    override fun invoke() {
        activity.showProgress(R.string.deleting)

        if (UserService.isAdmin()) {
            activity.repository?.deleteEntryAsAdmin(activity.wallMessage, activity.deleteCallback)
        } else {
            activity.repository?.deleteEntry(activity.wallMessage, activity.deleteCallback)
        }

    }
}
