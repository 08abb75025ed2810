/*
 * Confirm listener for the progress dialog whose confirm action does nothing.
 */
package app.ui.screens

import app.base.HorizontalProgressDialog

internal class NoOpListener : HorizontalProgressDialog.ConfirmListener {
    override fun onConfirm() {}
}
