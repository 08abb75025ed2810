/*
 * Runs a chat message deletion when invoked: it shows a deleting notice, then hands the option to
 * the chat store with a callback that remembers its list position.
 */
package app.ui.screens

import e.a.a.f.chat.Option
import pl.mkonferencja.kikeevents.R

class DeleteItemAction(
    val fragment: ChatFragment,
    val position: Int,
    val item: Option,
) :
    () -> kotlin.Unit {

    override operator fun invoke(): kotlin.Unit {
        val currentResumed = ChatFragment.resumed
        fragment.showMessageRes(R.string.deleting)
        val callback = DeleteResultCallback(fragment, position)
        fragment.chatStore?.deleteMessage(item, callback)
    }


}
