/*
 * Shows items as a multiple-choice list of checkboxes inside a Material alert dialog, with a title
 * only when one is set. items and selectionListener go to a TagAdapter, and confirmListener is
 * attached directly to the OK button. All four fields are read when the dialog is created, so they
 * must be set before then.
 */
package app.dialog;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.fragment.app.DialogFragment;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;

import app.adapters.TagAdapter;
import app.model.Feedback;
import pl.mkonferencja.kikeevents.R;

/**
 * Simple dialog with a list of checkboxes.
 */
public class SelectionDialog extends DialogFragment {
    public ArrayList<Feedback> items;
    public String title;
    public DialogInterface.OnClickListener confirmListener;
    public OnSelectionChangedListener selectionListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        ListView listView = new ListView(getActivity());

        builder.setView(listView);
        if (title != null) builder.setTitle(title);
        builder.setNegativeButton(R.string.cancel, null);
        // A null confirmListener leaves OK simply closing the dialog.
        builder.setPositiveButton(R.string.ok, confirmListener);
        AlertDialog dialog = builder.create();

        // The adapter is set after create(), on the same ListView already passed to setView.
        listView.setAdapter(new TagAdapter(getActivity(), items, selectionListener));
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        return dialog;
    }
}
