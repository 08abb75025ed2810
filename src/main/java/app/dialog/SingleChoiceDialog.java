package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

public class SingleChoiceDialog extends c0.n.b.l {
    public String title;
    public String[] items;
    public String positiveText;
    public ChoiceListener listener;

    @Override
    public Dialog G0(Bundle savedInstanceState) {
        f0.c.a.e.o.b builder = new f0.c.a.e.o.b(g());
        // title and items are read only when the dialog is built, so they must be set before it is
        // shown.
        builder.a_4.f = this.title;
        builder.a_4.o = this.items;
        builder.a_4.q = new ItemSelectedClickListener(this);
        // positiveText labels the button that is wired to NegativeClickListener.
        builder.c(positiveText, new NegativeClickListener(this));
        return builder.create();
    }

    public interface ChoiceListener {
        void onCancel();
        void onItemSelected(int which);
    }
}
