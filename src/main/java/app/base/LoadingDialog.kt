/*
 * Non-cancelable dialog fragment that shows a message over a progress layout. It is created
 * through newInstance and shown by showProgress in the base activity and fragment.
 */
package app.base

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import pl.mkonferencja.kikeevents.R

class LoadingDialog : DialogFragment() {
    var message: String = ""


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        // Only the builder is made non-cancelable here; the showProgress callers set isCancelable
        // on the fragment itself.
        builder.setCancelable(false)
        View.inflate(context, R.layout.dialog_progress, null).also {
            it.findViewById<TextView>(R.id.textViewLoading).text = message
            builder.setView(it)
        }
        return builder.create()
    }

    override fun onPause() {
        super.onPause()

    }

    companion object {
        fun newInstance(msg: String): LoadingDialog {
            return LoadingDialog().apply {
                message = msg
            }
        }
    }
}
