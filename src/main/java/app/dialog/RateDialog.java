/*
 * Shows a rating bar and a comment field in a Material alert dialog, in one of two modes chosen by
 * the rating field. With rating at zero the user can rate. The rate button is wired to
 * RateClickListener and stays disabled from onStart until RatingChangeListener sees the bar
 * change. With a non-zero rating the stored rating and comment are shown read-only and no rate
 * button is added.
 */
package app.dialog;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.fragment.app.DialogFragment;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;

import androidx.appcompat.widget.AppCompatEditText;

import pl.mkonferencja.kikeevents.R;

/**
 * Dialog for rating an agenda item with an optional comment.
 */
public class RateDialog extends DialogFragment {
    public static interface RatingListener {
        void onRated(float values, String comment);
    }

    public AppCompatEditText commentInput;
    public RatingBar ratingBar;
    public String comment;
    public Button positiveButton;
    /**
     * Read in onCreateDialog, so it must be set before the dialog is created; non-zero switches to
     * read-only display.
     */
    public float rating;
    public RatingListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.agenda_rating);
        View view = View.inflate(getActivity(), R.layout.dialog_rate, null);
        builder.setView(view);

        commentInput = (AppCompatEditText) view.findViewById(R.id.editTextRateComment);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingBarRate);

        // setRating here runs before the change listener is attached below, so showing a stored
        // rating does not enable the button.
        if (rating != 0f) {
            commentInput.setText(comment);
            commentInput.setEnabled(false);
            ratingBar.setRating(rating);
            ratingBar.setFocusable(false);
            ratingBar.setFocusableInTouchMode(false);
            ratingBar.setIsIndicator(true);
        }
        ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(this));
        builder.setNegativeButton(getString(R.string.cancel), null);
        // Read-only mode gets only the cancel button.
        if (rating == 0f) {
            builder.setPositiveButton(getString(R.string.rate), new RateClickListener(this));
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // Index -1 is DialogInterface.BUTTON_POSITIVE. Alert dialog buttons are only available
            // once the dialog is shown, so this lookup sits in onStart rather than in
            // onCreateDialog.
            positiveButton = dialog.getButton(-1);
            // The positive button follows the bar's current rating, as onStart runs again when the
            // user comes back; RatingChangeListener enables it once the bar changes.
            positiveButton.setEnabled(ratingBar.getRating() != 0f);
        }
    }

}
