/*
 * Hands the question typed in an AskQuestionDialog to its submit listener when the dialog button
 * is clicked.
 */
package app.dialog;

import android.content.DialogInterface;

public final class TextSubmitListener implements DialogInterface.OnClickListener {
    public final AskQuestionDialog dialog;

    public TextSubmitListener(AskQuestionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (dialog.submitListener != null) {
            // The text is read only when a listener exists, and any exception thrown by onSubmit
            // is caught and dropped.
            String question = dialog.questionInput.getText().toString();
            try {
                dialog.submitListener.onSubmit(question);
            } catch (Exception ex) {
            }
        }
    }
}
