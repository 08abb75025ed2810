package app.dialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.fragment.app.DialogFragment;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import pl.mkonferencja.kikeevents.R;

public class RangeInputDialog extends DialogFragment {
    public RangeListener listener;
    public int maxValue;

    public static RangeInputDialog create(RangeListener listener, int maxValue) {
        RangeInputDialog dialog = new RangeInputDialog();
        dialog.listener = listener;
        dialog.maxValue = maxValue;
        return dialog;
    }


    /**
     * Builds the dialog asking for a number between 1 and maxValue
     *
     * @param savedInstanceState - bundle
     * @return Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setCancelable(false);
        View view = View.inflate(getActivity(), R.layout.input_view3, null);
        AppCompatEditText input = view.findViewById(R.id.editTextInput);
        // With a minimum of 1, a leading 0 is rejected, because "0" parses below the range.
        input.setFilters(new InputFilter[]{new RangeInputFilter("1", maxValue + "")});
        input.setHint("min. 1, max: " + maxValue);
        builder.setView(view);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.sign_in), new QuantityConfirmListener(this, input));
        return builder.create();
    }

    // input filter limiting the entered number to a range
    public static class RangeInputFilter implements InputFilter {
        public final int minValue;
        public final int maxValue;

        public RangeInputFilter(String minValue, String maxValue) {
            // Throws NumberFormatException if a bound is not numeric.
            this.minValue = Integer.parseInt(minValue);
            this.maxValue = Integer.parseInt(maxValue);
        }

        /**
         * Rejects input that would put the number outside the range.
         *
         * @return null to accept the input, "" to reject it
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // Deletions are accepted as they always were.
                if (start == end) {
                    return null;
                }
                // The typed text replaces the edited part of the current text. With bounds 1 to 10, "1"
                // then "0" gives "10" and is accepted; "1" then "5" gives "15" and is rejected.
                String completeInput = dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end).toString()
                        + dest.subSequence(dend, dest.length()).toString();
                int input = Integer.parseInt(completeInput);


                // the bounds may be given in either order
                boolean isIncluded = minValue < maxValue ?
                        !(input < minValue || input > maxValue)
                        : !(input < maxValue || input > minValue);
                if (isIncluded) {
                    return null;
                }
            } catch (NumberFormatException ignored) {
            }
            // Returning "" drops the typed text. This also happens when the joined text is no int,
            // such as a lone sign or digits beyond the int range.
            return "";
        }
    }

    /**
     * Quantity listener interface - only one  method onValueEntered
     */
    public interface RangeListener {
        void onValueEntered(int value);
    }
}
