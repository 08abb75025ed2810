/*
 * Passes the text typed in the given input to the TextInputDialog's listener when the confirm
 * button is clicked; without a listener the click does nothing.
 */
package app.dialog;

import android.content.DialogInterface;

import androidx.appcompat.widget.AppCompatEditText;

public final class ConfirmTextClickListener implements DialogInterface.OnClickListener {
    public final TextInputDialog dialog;
    public final AppCompatEditText input;

    public ConfirmTextClickListener(TextInputDialog dialog, AppCompatEditText input) {
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The input is read only when there is a listener to receive it.
        if (dialog.listener != null) {
            // Any exception from reading the input leads to a call with "" instead.
            String text;
            try {
                text = input.getText().toString();
            } catch (Exception ex) {
                text = "";
            }
            dialog.listener.onTextEntered(text);
        }
    }
}
