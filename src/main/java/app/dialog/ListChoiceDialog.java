/*
 * Shows the given Setting items as a multiple-choice list inside a dialog with cancel and OK
 * buttons. The caller fills items, title, okListener and options before showing it. The title is
 * optional, and the list adapter gets items together with options.
 */
package app.dialog;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.fragment.app.DialogFragment;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;

import app.adapters.TagAdapter2;
import app.model.Setting;

import java.util.ArrayList;

import pl.mkonferencja.kikeevents.R;

public class ListChoiceDialog extends DialogFragment {
    public ArrayList<Setting> items;
    public String title;
    public DialogInterface.OnClickListener okListener;
    public OnSelectionChangedListener options;

    /**
     * Builds dialog with sets title, creates adapter, sets ok listener and choices
     *
     * @param savedInstanceState - bundle
     * @return Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        ListView listView = new ListView(getActivity());
        builder.setView(listView);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setNegativeButton(R.string.cancel, null);
        // When okListener is null, the OK button only dismisses the dialog.
        builder.setPositiveButton(R.string.ok, okListener);
        AlertDialog dialog = builder.create();

        // The adapter is attached to the list view created above, which the builder already holds
        // as the dialog's content.
        listView.setAdapter(new TagAdapter2(getActivity(), items, options));
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        return dialog;
    }
}
