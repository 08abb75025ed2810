package app.dialog;

import android.content.DialogInterface;

/**
 * Stateless, so the single shared INSTANCE can serve any dialog.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Only reads the dialog's static value; the result is not used.
        int value = ChangePasswordDialog.DEFAULT_VALUE;
    }
}
