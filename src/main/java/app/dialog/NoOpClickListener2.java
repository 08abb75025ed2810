package app.dialog;

import android.content.DialogInterface;

// Click listener that does nothing; the dialog closes on its own.
public final class NoOpClickListener2 implements DialogInterface.OnClickListener {
    /**
     * One shared instance; the listener holds no state, so one suffices.
     */
    public static final NoOpClickListener2 INSTANCE = new NoOpClickListener2();

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
