/*
 * Forwards the index of the clicked choice to the SingleChoiceDialog's listener through
 * onItemSelected, and does nothing when no listener is set.
 */
package app.dialog;

import android.content.DialogInterface;

public final class ItemSelectedClickListener implements DialogInterface.OnClickListener {
    public final SingleChoiceDialog dialog;

    public ItemSelectedClickListener(SingleChoiceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (dialog.listener != null) {
            dialog.listener.onItemSelected(i);
        }
    }
}
