/*
 * Builds a non-cancelable dialog with one question field whose send button is enabled only while
 * the text has at least four characters. onCreateDialog inflates the layout and attaches a text
 * watcher. onStart runs after the dialog exists, looks up the positive button, stores it in
 * sendButton and sets its first state. The watcher and onStart share sendButton, so the watcher
 * skips its check until onStart has set it. Sending is handled by TextSubmitListener, which is
 * given this fragment.
 */
package app.dialog;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.fragment.app.DialogFragment;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatEditText;

import pl.mkonferencja.kikeevents.R;

public class AskQuestionDialog extends DialogFragment {
    public QuestionListener submitListener;
    public AppCompatEditText questionInput;
    public Button sendButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        // Back presses and taps outside do not close the dialog; only the two buttons do.
        builder.setCancelable(false);
        builder.setTitle(R.string.ask_question);
        View view = View.inflate(getActivity(), R.layout.dialog_ask, null);
        builder.setView(view);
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
                if (sendButton != null) {
                    sendButton.setEnabled(s.length() > 3);
                }
            }
        });
        // A null listener on the cancel button just dismisses the dialog.
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.send), new TextSubmitListener(this));
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            sendButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Set from the current text because the watcher only runs on edits; otherwise an empty
            // question could be sent before the first keystroke.
            sendButton.setEnabled(questionInput.length() > 3);
        }
    }

    /**
     * Interface for question listener
     */
    public interface QuestionListener {
        void onSubmit(String text);
    }

}
