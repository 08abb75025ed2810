/*
 * Reports a negative button click to the SingleChoiceDialog's listener as onCancel; the index is
 * ignored and nothing happens when no listener is set.
 */
package app.dialog;

import android.content.DialogInterface;

public final class NegativeClickListener implements DialogInterface.OnClickListener {
    public final SingleChoiceDialog dialog;

    public NegativeClickListener(SingleChoiceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (dialog.listener != null) {
            dialog.listener.onCancel();
        }
    }
}
