/*
 * Asks for one line of text in a dialog that back presses and outside taps cannot close.
 * ConfirmTextClickListener reads the field when the positive button, labelled positiveText, is
 * tapped. The negative button, handled by CancelClickListener, exists only when title is set, and
 * it uses title as its label.
 */
package app.dialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.fragment.app.DialogFragment;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import pl.mkonferencja.kikeevents.R;

public class TextInputDialog extends DialogFragment {
    public String title;
    public String positiveText;
    public TextInputListener listener;

    /**
     * Builds dialog with inflated layout
     *
     * @param savedInstanceState - bundle
     * @return Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setCancelable(false);
        // With title null only the positive button is shown, so the text must be confirmed to
        // leave the dialog.
        if (title != null) {
            builder.setNegativeButton(title, new CancelClickListener(this));
        }
        View view = View.inflate(getActivity(), R.layout.input_view, null);
        AppCompatEditText input = view.findViewById(R.id.editTextInput);
        builder.setView(view);
        builder.setPositiveButton(positiveText, new ConfirmTextClickListener(this, input));
        return builder.create();
    }

    /**
     * Interface for text listener - onTextEntered , onCancel
     */
    public interface TextInputListener {
        void onTextEntered(String text);

        void onCancel();
    }
}
