/*
 * Forwards a dialog button click to the TextInputDialog's listener as onCancel, ignoring the
 * button index and doing nothing when no listener is set.
 */
package app.dialog;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final TextInputDialog dialog;

    public CancelClickListener(TextInputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (dialog.listener != null) {
            dialog.listener.onCancel();
        }
    }
}
