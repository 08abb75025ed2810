/*
 * When invoked, deletes the wall message at a given list position. It shows a deleting notice
 * first, then uses the admin delete for admins, and wallCallback receives the result.
 */
package app.ui.screens

import app.auth.UserService
import app.model.WallMessage
import app.store.tasks.WallRepository
import pl.mkonferencja.kikeevents.R

class DeleteMessageLambda(private val owner: WallFragment, private val position: Int) : Function0<Unit> {
    override fun invoke() {
        owner.showMessageRes(R.string.deleting)

        // Throws if wallMessages is null or the item at this position isn't a WallMessage.
        val item = owner.wallMessages!![position] as WallMessage
        if (UserService.isAdmin()) {
            owner.wallRepository?.deleteEntryAsAdmin(item, owner.wallCallback)
        } else {
            owner.wallRepository?.deleteEntry(item, owner.wallCallback)
        }
    }
}
