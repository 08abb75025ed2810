package app.dialog;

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
public class SelectionDialog extends c0.n.b.l {
    /**
     * Must be set before the dialog is built, since it is handed straight to TagAdapter.
     */
    public ArrayList<Feedback> items;
    public String title;
    public DialogInterface.OnClickListener confirmListener;
    public OnSelectionChangedListener selectionListener;

    @Override
    public Dialog G0(Bundle savedInstanceState) {
        f0.c.a.e.o.b builder = new f0.c.a.e.o.b(g());
        ListView listView = new ListView(g());

        builder.g(listView);
        // A null title leaves the dialog without one.
        if (title != null) builder.f(title);
        builder.b(R.string.cancel, null);
        builder.d(R.string.ok, confirmListener);
        c0.b.c.i dialog = builder.create();

        // Attached after the dialog is created. The same ListView instance is the one shown, so
        // the adapter still takes effect.
        listView.setAdapter(new TagAdapter(g(), items, selectionListener));
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        return dialog;
    }
}
