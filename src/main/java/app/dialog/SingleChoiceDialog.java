/*
 * Shows a titled list of strings. Tapping one goes to ItemSelectedClickListener, and the single
 * button goes to NegativeClickListener; that button is labelled with positiveText though it is
 * registered as the negative button. Both listeners are given this fragment.
 */
package app.dialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.fragment.app.DialogFragment;
import android.app.Dialog;
import android.os.Bundle;

public class SingleChoiceDialog extends DialogFragment {
    public String title;
    public String[] items;
    public String positiveText;
    public ChoiceListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle(this.title);
        // A list set with setItems closes the dialog after an item is tapped.
        builder.setItems(this.items, new ItemSelectedClickListener(this));
        builder.setNegativeButton(positiveText, new NegativeClickListener(this));
        return builder.create();
    }

    public interface ChoiceListener {
        void onCancel();
        void onItemSelected(int which);
    }
}
