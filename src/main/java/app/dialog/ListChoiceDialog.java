package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;

import app.adapters.TagAdapter2;
import app.model.Setting;

import java.util.ArrayList;

import pl.mkonferencja.kikeevents.R;

public class ListChoiceDialog extends c0.n.b.l {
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
    public Dialog G0(Bundle savedInstanceState) {
        f0.c.a.e.o.b builder = new f0.c.a.e.o.b(g());
        ListView listView = new ListView(g());
        builder.g(listView);
        if (title != null) {
            builder.f(title);
        }
        builder.b(R.string.cancel, null);
        // okListener, items and options are read only here, so reassigning these fields later does
        // not affect a built dialog.
        builder.d(R.string.ok, okListener);
        c0.b.c.i dialog = builder.create();

        listView.setAdapter(new TagAdapter2(g(), items, options));
        // Several entries can be checked at once.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        return dialog;
    }
}
