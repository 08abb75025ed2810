package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import pl.mkonferencja.kikeevents.R;

public class TextInputDialog extends c0.n.b.l {
    public String title;
    public String positiveText;
    public TextInputListener listener;

    /**
     * Builds dialog with inflated layout
     *
     * @param savedInstanceState - bundle
     * @return Dialog
     */
    @Override
    public Dialog G0(Bundle savedInstanceState) {
        f0.c.a.e.o.b builder = new f0.c.a.e.o.b(g());
        builder.a_4.m = false   ;
        if (title != null) {
            // title labels the button wired to CancelClickListener, so with no title that button
            // is not added.
            builder.c(title, new CancelClickListener(this));
        }
        View view = View.inflate(g(), R.layout.input_view, null);
        AppCompatEditText input = view.findViewById(R.id.editTextInput);
        builder.g(view);
        // positiveText labels the confirm button, which hands the input field to
        // ConfirmTextClickListener.
        builder.e(positiveText, new ConfirmTextClickListener(this, input));
        return builder.create();
    }

    /**
     * Interface for text listener - onTextEntered , onCancel
     */
    public interface TextInputListener {
        void onTextEntered(String text);

        void onCancel();
    }
}
