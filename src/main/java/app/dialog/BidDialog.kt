/*
 * Shows a bid-entry dialog whose field is prefilled with the lowest allowed amount and moved up or
 * down by `step` with the minus and plus buttons. The minimum is `baseAmount + step` when
 * `baseAmount` is positive, otherwise `defaultAmount`. `clampToMinimum` enforces it after each
 * button press, after text changes made while the field is unfocused, and before the positive
 * button hands the amount to `listener`. The three amounts must be set before `onCreateDialog`
 * runs, because the prefill is computed only once there.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.utils.android.extensions.parseDouble
import com.utils.android.extensions.textOf
import com.utils.android.extensions.tint
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

class BidDialog : DialogFragment() {
    /**
     * Used as both the minimum and the prefill only when `baseAmount` is zero or negative.
     */
    var defaultAmount = 0.0
    /**
     * When positive, the minimum becomes `baseAmount + step`; for example, base 100 with step 5
     * gives 105.
     */
    var baseAmount = 0.0
    /**
     * This is also the amount each minus or plus press adds or subtracts.
     */
    var step = 0.0

    /**
     * If this is null, the bid button closes the dialog without reporting any amount.
     */
    var listener: ValueListener? = null
    private var minusButton: ImageButton? = null
    private var plusButton: ImageButton? = null
    private var amountInput: AppCompatEditText? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireActivity())
        // Back presses and outside touches do not close the dialog, so only the two buttons can
        // close it.
        builder.setCancelable(false)

        val dialogView = View.inflate(activity, R.layout.dialog_bid, null)

        minusButton = dialogView.findViewById(R.id.buttonMinus)
        plusButton = dialogView.findViewById(R.id.buttonPlus)
        amountInput = dialogView.findViewById(R.id.editTextInput)

        builder.setView(dialogView)
        builder.setNegativeButton(getString(R.string.cancel), null)

        builder.setPositiveButton(
            getString(R.string.bid),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    listener?.let { listener ->
                        clampToMinimum()
                        val amount = amountInput?.textOf()

                        try {
                            // The entry is first raised to the minimum; a parse failure is
                            // reported as 0.0 instead of failing the click.
                            listener.onAmountSelected(amount?.parseDouble() ?: 0.0)
                        } catch (_: Exception) {
                            listener.onAmountSelected(0.0)
                        }
                    }
                }

            }
        )

        // Both buttons take the configured accent color, or the resource color when the config has
        // none.
        minusButton?.let { button ->
            button.tint(
                MKApp.instance!!.appConfig?.accentColor ?: ContextCompat.getColor(
                    MKApp.instance!!,
                    R.color.accent2
                )
            )
        }

        plusButton?.let { button ->
            button.tint(
                MKApp.instance!!.appConfig?.accentColor ?: ContextCompat.getColor(
                    MKApp.instance!!,
                    R.color.accent2
                )
            )
        }

        // `ZERO` makes `StepClickListener` subtract `step` and 1 makes it add `step`.
        minusButton?.setOnClickListener(StepClickListener(ZERO, this))
        plusButton?.setOnClickListener(StepClickListener(1, this))

        // With base 100 and step 5 the field shows "105.0"; with base 0 and default 50 it shows
        // "50.0".
        amountInput?.setText(
            "%s".format(
                if (baseAmount > 0.0) {
                    baseAmount + step
                } else {
                    defaultAmount
                }
            )
        )

        amountInput?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Runs on edits made while the field is not being typed in; typed amounts are
                // raised to the minimum when submitted.
                if (amountInput?.hasFocus() != true) clampToMinimum()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        return builder.create()
    }

    /**
     * The minimum is recomputed from the current fields on every call. When the field is
     * unfocused, the `setText` here fires the watcher, which calls this method again. That second
     * pass finds the amount equal to the minimum and changes nothing, so the recursion stops.
     */
    private fun clampToMinimum() {
        val minimumAmount =
            if (baseAmount > 0.0) {
                baseAmount + step
            } else {
                defaultAmount
            }

        // Text that is below the minimum, empty or unparsable is replaced by the minimum.
        try {
            val enteredAmount = amountInput?.textOf()?.parseDouble() ?: 0.0
            if (enteredAmount < minimumAmount) {
                amountInput?.setText("%s".format(minimumAmount))
            }
        } catch (_: Exception) {
            amountInput?.setText("%s".format(minimumAmount))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Holds the owning dialog so that a click can call its private `adjustAmount`.
     */
    private class StepClickListener internal constructor(
        private val direction: Int,
        private val dialog: BidDialog
    ) : View.OnClickListener {
        override fun onClick(button: View?) {
            when (direction) {
                ZERO -> dialog.adjustAmount(-dialog.step)
                1 -> dialog.adjustAmount(dialog.step)
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * The delta is added to the parsed field value and written back, then clamped. For example,
     * with the field at 105, step 5 and minimum 105, pressing minus writes 100 and the clamp
     * restores 105. The explicit clamp is needed while the field is focused, because the watcher
     * skips that case.
     */
    private fun adjustAmount(delta: Double) {
        amountInput?.setText(
            "%s".format(
                (amountInput?.textOf()?.parseDouble() ?: 0.0) + delta
            )
        )

        clampToMinimum()
    }

    companion object {
        const val ZERO: Int = 0
    }

    /**
     * `onAmountSelected` is called once per bid-button click with the clamped amount, or with 0.0
     * when parsing fails.
     */
    interface ValueListener {
        fun onAmountSelected(amount: Double)
    }
}
