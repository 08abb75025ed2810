package app.core.main.actions

import app.auth.UserService
import pl.elnobex.mkonferencja.activities.WallMessageActivity
import pl.mkonferencja.kikeevents.R

/**
 * Deletes the wall post shown on the screen once the user confirms: an admin deletes through the
 * admin call, the author through the ordinary one. The screen's delete callback closes it on
 * success.
 */
class WallMessageRemoveAction(private val activity: WallMessageActivity) : () -> Unit {
    override fun invoke() {
        val entry = activity.wallMessage ?: return
        activity.showProgress(R.string.deleting)
        if (UserService.isAdmin()) {
            activity.repository?.deleteEntryAsAdmin(entry, activity.deleteCallback)
        } else {
            activity.repository?.deleteEntry(entry, activity.deleteCallback)
        }
    }
}
