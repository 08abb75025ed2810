/*
 * Stores the chosen dialog item index as the wall's sort order, reloads the wall, and saves the
 * index under "wallOrderType".
 */
package app.ui.screens

import android.content.DialogInterface

class WallOrderClickListener internal constructor(
    private val fragment: WallFragment
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.sortOrder = which
        fragment.reloadData()
        fragment.appPrefs?.prefs?.putInt("wallOrderType", fragment.sortOrder)
    }
}
