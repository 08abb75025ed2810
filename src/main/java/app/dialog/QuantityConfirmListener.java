package app.dialog;

import android.content.DialogInterface;

import androidx.appcompat.widget.AppCompatEditText;

public final class QuantityConfirmListener implements DialogInterface.OnClickListener {
    public final RangeInputDialog owner;
    public final AppCompatEditText input;

    public QuantityConfirmListener(RangeInputDialog owner, AppCompatEditText input) {
        this.owner = owner;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (owner.listener != null) {
            // Input that fails to parse yields 0: "12" gives 12, while "" or "abc" gives 0. An
            // exception thrown by the listener itself also leads to a second call with 0.
            try {
                owner.listener.onValueEntered(Integer.parseInt(input.getText().toString()));
            } catch (Exception ex) {
                owner.listener.onValueEntered(0);
            }
        }
    }
}
