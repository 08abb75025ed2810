/*
 * Enables RateDialog's positive button on any rating change, whatever the new value or its source.
 * It relies on onStart having stored that button first.
 */
package app.dialog;

import android.widget.RatingBar;

public final class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {
    public final RateDialog dialog;

    public RatingChangeListener(RateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        dialog.positiveButton.setEnabled(true);
    }
}
