package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatEditText;

import pl.mkonferencja.kikeevents.R;

public class AskQuestionDialog extends c0.n.b.l {
    public QuestionListener submitListener;
    public AppCompatEditText questionInput;
    public Button sendButton;

    @Override
    public Dialog G0(Bundle savedInstanceState) {

        f0.c.a.e.o.b builder = new f0.c.a.e.o.b(g());
        builder.a_4.m = false;
        builder.a_4.d = builder.a_4.a.getText(R.string.ask_question);
        View view = View.inflate(g(), R.layout.dialog_ask, null);
        builder.g(view);
        questionInput = view.findViewById(R.id.editTextQuestionComment);
        questionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // enables sending only for questions longer than 3 characters
            @Override
            public void afterTextChanged(Editable s) {
                // The watcher can fire before i0() has looked up the button, so a null button is
                // skipped.
                if (sendButton != null) {
                    sendButton.setEnabled(s.length() > 3);
                }
            }
        });
        builder.c(z(R.string.cancel), null);
        builder.e(z(R.string.send), new TextSubmitListener(this));
        return builder.create();
    }

    @Override
    public void i0() {
        super.i0();

        // When l0 is null the button stays unset, and the watcher then changes nothing.
        c0.b.c.i dialog = (c0.b.c.i) l0;
        if (dialog != null) {
            sendButton = dialog.d(DialogInterface.BUTTON_POSITIVE);
            // Starts disabled because the watcher only runs on edits; otherwise an empty question
            // could be sent before the first keystroke.
            sendButton.setEnabled(false);
        }
    }

    /**
     * Interface for question listener
     */
    public interface QuestionListener {
        void onSubmit(String text);
    }

}
