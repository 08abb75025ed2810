/*
 * Runnable that calls syncState on the fragment's drawerToggle, which must be non-null when run.
 */
package app.ui.screens

import pl.elnobex.mkonferencja.fragments.NavigationDrawerFragment

class SyncDrawerToggleTask(
    private val fragment: NavigationDrawerFragment
) : Runnable {
    override fun run() {
        val toggle = fragment.drawerToggle!!
        toggle.syncState()
    }
}
