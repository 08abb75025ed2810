/*
 * A dialog click listener that ignores every click, for buttons needing no action.
 */
package app.ui.screens

import android.content.DialogInterface

object NoOpDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
