/*
 * Handles the positive click of ResetBySmsDialog, reading both fields at the moment of the click.
 */
package app.dialog;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import app.sync.AppUtils;

import pl.mkonferencja.kikeevents.R;

// Joins both inputs and passes them to the dialog's listener, or asks to fill them in when both are empty.
public final class SubmitTextListener implements DialogInterface.OnClickListener {
    public final ResetBySmsDialog host;
    public final EditText firstInput;
    public final EditText secondInput;

    public SubmitTextListener(ResetBySmsDialog host, EditText firstInput, EditText secondInput) {
        this.host = host;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The toast appears only when both fields are empty. With just one filled, the join still
        // goes through: "12" and an empty field give "12", while "12" and "345" give "12345".
        if (TextUtils.isEmpty(firstInput.getText()) && TextUtils.isEmpty(secondInput.getText())) {
            AppUtils.showToast(host.getActivity(), host.getString(R.string.fill_all_data));
        } else if (host.listener != null) {
            host.listener.onPhoneNumberEntered(firstInput.getText().toString() + secondInput.getText().toString());
        }

    }
}
