/*
 * Builds a confirmation dialog from fields that newInstance fills in, with each button calling its
 * own callback. Cancelling the dialog is routed to the neutral callback, and any links in the
 * message become tappable once the dialog has started.
 */
package app.base

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ConfirmDialogFragment : DialogFragment() {

    @JvmField var title: String? = null
    @JvmField var message: CharSequence? = null
    @JvmField var negativeText: String? = null
    @JvmField var positiveText: String? = null
    var neutralText: String? = null
    /**
     * The defaults are DefaultCallback instances that do nothing for their indices 0 to 2.
     */
    var onPositive: () -> Unit = DefaultCallback.DEFAULT_POSITIVE
    var onNegative: () -> Unit = DefaultCallback.DEFAULT_NEGATIVE
    var onNeutral: () -> Unit = DefaultCallback.DEFAULT_NEUTRAL

    /**
     * Negative and neutral buttons are added only when their text is non-null, while the positive
     * button is always set. A null message becomes empty, and every Linkify kind of link in it is
     * turned into spans.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setCancelable(false)
        builder.setTitle(title)
        negativeText?.let {
            builder.setNegativeButton(it) { _, _ -> onNegative.invoke() }
        }
        neutralText?.let {
            builder.setNeutralButton(it) { _, _ -> onNeutral.invoke() }
        }
        val message = SpannableStringBuilder(message ?: "")
        Linkify.addLinks(message, Linkify.ALL)
        builder.setMessage(message)
        builder.setPositiveButton(positiveText) { _, _ -> onPositive.invoke() }
        return builder.create()
    }

    /**
     * The message view exists once super.onStart has shown the dialog. Giving it
     * LinkMovementMethod lets the linkified spans respond to taps.
     */
    override fun onStart() {
        super.onStart()
        (dialog?.findViewById<TextView>(android.R.id.message) as TextView).movementMethod =
                LinkMovementMethod.getInstance()
    }

    /**
     * Any cancel of the dialog runs the neutral callback, so onNeutral also covers dismissal
     * without a button.
     */
    override fun onCancel(dialog: DialogInterface) {
        onNeutral.invoke()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private class DefaultCallback(private val index: Int) : () -> Unit {
        override fun invoke() {
            when (index) {
                0,
                1,
                2 -> {
                }
                else -> {
                    throw NullPointerException()
                }
            }
        }

        companion object {
            val DEFAULT_NEGATIVE = DefaultCallback(0)
            val DEFAULT_NEUTRAL = DefaultCallback(1)
            val DEFAULT_POSITIVE = DefaultCallback(2)
        }
    }

    companion object {
        /**
         * Fills every field on a new instance, and callers pass all three callbacks explicitly.
         */
        fun newInstance(title: String?,
                        message: CharSequence?,
                        negative: String?,
                        positive: String?,
                        neutral: String?,
                        onNegative: () -> Unit,
                        onPositive: () -> Unit,
                        onNeutral: () -> Unit): ConfirmDialogFragment {
            val frag = ConfirmDialogFragment()
            with(frag) {
                this.title = title
                this.message = message
                this.negativeText = negative
                this.positiveText = positive
                this.neutralText = neutral
                this.onPositive = onPositive
                this.onNegative = onNegative
                this.onNeutral = onNeutral
            }
            return frag
        }
    }
}
