/*
 * Non-cancelable dialog fragment with a message and a horizontal progress bar. A caller builds it
 * with newInstance and, once onCreateDialog has set messageView and progressBar, can update it
 * through them. When buttonText is non-null, a positive button calls listener.onConfirm; otherwise
 * the dialog has no buttons.
 */
package app.base

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import pl.mkonferencja.kikeevents.R

class HorizontalProgressDialog : DialogFragment() {
    /**
     * newInstance sets these as plain fields rather than arguments, so a fragment the system
     * recreates starts again with these defaults.
     */
    var message: String = ""
    var buttonText: String? = null
    var listener: ConfirmListener? = null
    var messageView: TextView? = null
    var progressBar: ProgressBar? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setCancelable(false)
        // Set on the fragment as well as on the builder, because DialogFragment applies its own
        // cancelable flag to the dialog it creates.
        isCancelable = false
        View.inflate(context, R.layout.dialog_horizontal_progress, null).also {
            messageView = it.findViewById<TextView>(R.id.textViewLoading)
            progressBar = it.findViewById<ProgressBar>(R.id.progressBar)
            messageView?.text = message
            builder.setView(it)
        }
        buttonText?.also {
            builder.setPositiveButton(
                    it
            ) { _, _ ->
                listener?.onConfirm()
            }
        }
        return builder.create()
    }

    override fun onPause() {
        super.onPause()

    }

    companion object {
        fun newInstance(msg: String,
                        buttonText: String?,
                        listener: ConfirmListener?
        ): HorizontalProgressDialog {
            return HorizontalProgressDialog().apply {
                message = msg
                this.buttonText = buttonText
                this.listener = listener
            }
        }
    }

    interface ConfirmListener {
        fun onConfirm()
    }
}
