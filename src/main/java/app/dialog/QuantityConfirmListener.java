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
            // Input that fails to parse is ignored: "12" gives 12, while "" or "abc" makes no call.
            // An exception thrown by the listener itself propagates without a second call.
            int value;
            try {
                value = Integer.parseInt(input.getText().toString());
            } catch (NumberFormatException ex) {
                return;
            }
            owner.listener.onValueEntered(value);
        }
    }
}
