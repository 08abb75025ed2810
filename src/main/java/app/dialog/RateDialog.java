package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.widget.AppCompatEditText;

import pl.mkonferencja.kikeevents.R;

/**
 * Dialog for rating an agenda item with an optional comment.
 */
public class RateDialog extends c0.n.b.l {
    public static interface RatingListener {
        void onRated(float values, String comment);
    }

    public AppCompatEditText commentInput;
    public RatingBar ratingBar;
    public String comment;
    public Button positiveButton;
    /**
     * 0f means not rated yet. Any other value opens the dialog read-only, showing the stored
     * comment and rating.
     */
    public float rating;
    public RatingListener listener;

    @Override
    public Dialog G0(Bundle savedInstanceState) {
        f0.c.a.e.o.b builder = new f0.c.a.e.o.b(g());
        AlertController.b params = builder.a_4;
        params.m = false;
        params.d = params.a.getText(R.string.agenda_rating);
        View view = View.inflate(g(), R.layout.dialog_rate, null);
        builder.g(view);

        commentInput = (AppCompatEditText) view.findViewById(R.id.editTextRateComment);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingBarRate);

        // A prior rating locks both the comment field and the bar.
        if (rating != 0f) {
            commentInput.setText(comment);
            commentInput.setEnabled(false);
            ratingBar.setRating(rating);
            ratingBar.setFocusable(false);
            ratingBar.setFocusableInTouchMode(false);
        }
        ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(this));
        builder.c(z(R.string.cancel), null);
        // The rate button is offered only when nothing has been rated yet.
        if (rating == 0f) {
            builder.e(z(R.string.rate), new RateClickListener(this));
        }
        return builder.create();
    }

    @Override
    public void i0() {
        super.i0();
        c0.b.c.i dialog = (c0.b.c.i) l0;
        if (dialog != null) {
            positiveButton = dialog.d(-1);
            // The positive button starts disabled. RatingChangeListener enables it once the bar
            // changes.
            positiveButton.setEnabled(false);
        }
    }

}
