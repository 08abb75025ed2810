/*
 * Asks the user for a new password and its confirmation, or lets them log out instead. The
 * positive button gets a do-nothing listener at build time, and `onStart` then replaces the
 * button's click handler. A failed check therefore shows an error and keeps the dialog open. The
 * caller reacts to `onPasswordChanged` and reports progress through `setLoading`, which disables
 * both buttons and closes the dialog when `keepOpen` is false.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.utils.android.extensions.hideKeyboard
import com.utils.android.extensions.inputLayout
import com.utils.android.extensions.isValidPassword
import com.utils.android.extensions.textOf
import pl.mkonferencja.kikeevents.R

class ChangePasswordDialog2 : DialogFragment() {
    var dialogView: View? = null
    private var passwordInput: TextInputEditText? = null
    private var confirmInput: TextInputEditText? = null
    var onLogout: () -> Unit = {}
    /**
     * Receives the password only after both checks pass; the dialog stays open until the caller
     * closes it.
     */
    var onPasswordChanged: (String) -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireActivity())

        dialogView = View.inflate(activity, R.layout.dialog_force_change_password, null)
        passwordInput = dialogView?.findViewById(R.id.editTextPassword)
        confirmInput = dialogView?.findViewById(R.id.editTextPassword2)

        builder.setTitle(getString(R.string.password_change_required))
        builder.setView(dialogView)

        // The placeholder listener makes the builder create the positive button, whose default
        // close-on-click behaviour `onStart` then overrides.
        builder.setPositiveButton(getString(R.string.change), ChangeClickListener)
        builder.setNegativeButton(getString(R.string.logout), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // The dialog closes on its own after this callback, as the default for this
                // button.
                hideKeyboard(dialogView)
                onLogout()
            }
        })

        return builder.create()
    }

    /**
     * The dialog is shown by this point, so `getButton` returns the real button. Setting its
     * `View` listener bypasses the automatic close.
     */
    override fun onStart() {
        super.onStart()
        (dialog as AlertDialog?)?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(button: View?) {
                // Clearing the error first means a corrected entry no longer shows an old message.
                passwordInput?.inputLayout()?.error = null

                if (!passwordInput!!.textOf().isValidPassword()) {
                    passwordInput?.inputLayout()?.error = getString(R.string.error_invalid_password)
                } else if (passwordInput!!.textOf() != confirmInput!!.textOf()) {
                    // A mismatch is reported on the first field as well, not on the confirmation
                    // field.
                    passwordInput?.inputLayout()?.error = getString(R.string.error_passwords_are_diffrent)
                } else {
                    hideKeyboard(dialogView)
                    onPasswordChanged(passwordInput!!.textOf())
                }
            }
        })
    }

    /**
     * While [loading], both buttons are disabled so the request is not sent twice; with
     * [keepOpen] false the dialog is closed.
     */
    fun setLoading(loading: Boolean, keepOpen: Boolean) {
        (dialog as AlertDialog?)?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = !loading
        (dialog as AlertDialog?)?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = !loading
        // Allowing state loss lets the dialog close even after the host has saved its state, for
        // example when a request finishes in the background.
        if (!keepOpen) dismissAllowingStateLoss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Does nothing on purpose: it exists only so the builder adds the positive button.
     */
    private object ChangeClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {}
    }
}
