/*
 * Shows a non-cancelable dialog with one text field. The positive button passes the field's text
 * to `onSet`, and an optional negative button runs `onCancel`. `create` fills in the labels and
 * callbacks, which `onCreateDialog` reads once when building the dialog.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.utils.android.extensions.textOf
import pl.mkonferencja.kikeevents.R

class SendMessageDialog : DialogFragment() {
    var title: String? = null
    /**
     * This labels the negative button; when it is null, no negative button is added.
     */
    var neutralText: String? = null
    var positiveText: String? = null

    var onCancel: () -> Unit = {}
    var onSet: (String) -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // `activity!!` throws if the fragment is not attached to an activity.
        val builder = MaterialAlertDialogBuilder(activity!!)

        builder.setCancelable(false)
        builder.setTitle(title)

        if (neutralText != null) {
            builder.setNegativeButton(neutralText, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    onCancel()
                }
            }
            )
        }

        val dialogView = View.inflate(activity, R.layout.dialog_send_message, null)

        val editTextInput: TextInputEditText = dialogView.findViewById(R.id.editTextInput)

        builder.setView(dialogView)
        builder.setPositiveButton(positiveText, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // The text is read at click time, so `onSet` gets whatever the field holds,
                // possibly an empty string, and the dialog then closes.
                onSet(editTextInput.textOf())
            }
        })

        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Callbacks that are left out default to no-ops, so callers can omit either action.
         */
        fun create(
            title: String?,
            neutralText: String?,
            positiveText: String?,
            onCancel: () -> Unit = {},
            onSet: (String) -> Unit = {}
        ): SendMessageDialog {
            val dialog = SendMessageDialog()

            dialog.onCancel = onCancel
            dialog.onSet = onSet

            dialog.title = title
            dialog.neutralText = neutralText
            dialog.positiveText = positiveText

            return dialog
        }
    }
}
