/*
 * Sends the chosen rating and the comment to the RateDialog's listener when the rate button is
 * clicked.
 */
package app.dialog;

import android.content.DialogInterface;

public final class RateClickListener implements DialogInterface.OnClickListener {
    public final RateDialog dialog;

    public RateClickListener(RateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (dialog.listener != null) {
            String comment = dialog.commentInput.getText().toString();
            float rating = dialog.ratingBar.getRating();
            // A zero rating means nothing was chosen, so no call is made; any exception the
            // listener throws is caught and dropped here.
            if (rating != 0f) {
                try {
                    dialog.listener.onRated(rating, comment);
                } catch (Exception e) {}
            }
        }
    }
}
