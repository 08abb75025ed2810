/*
 * Runnable that passes the stored feature to the holder fragment's menu-selection callbacks, if
 * set.
 */
package app.ui.screens

import app.model.Feature

internal class NotifyListenerTask(
    private val holder: DrawerListenerOwner,
    private val conference: Feature
) : Runnable {
    override fun run() {
        holder.fragment.callbacks?.onMenuItemSelected(conference)
    }
}
