/*
 * Checks a ResetPasswordDialog's inputs when its positive button is pressed. Once they pass, gives
 * both passwords and the reset code to the listener and closes the dialog.
 */
package app.dialog;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import app.sync.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.mkonferencja.kikeevents.R;

public final class ResetPasswordClickListener implements View.OnClickListener {
    public final ResetPasswordDialog dialog;
    public final AlertDialog alertDialog;

    public ResetPasswordClickListener(ResetPasswordDialog dialog, AlertDialog alertDialog) {
        this.dialog = dialog;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        ResetPasswordDialog dialog = this.dialog;
        AppCompatDialog alertDialogr = alertDialog;
        // Checks run in order and stop at the first failure, each showing one toast and leaving
        // the dialog open: equal passwords first, then the password rule, then the code length.
        if (!TextUtils.equals(dialog.newPasswordInput.getText().toString(), dialog.repeatPasswordInput.getText().toString())) {
            AppUtils.showToast(dialog.getActivity(), R.string.error_passwords_not_equal);
        } else {
            String password = dialog.newPasswordInput.getText().toString();
            // password regex
            Pattern pattern = Pattern.compile("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[^A-Za-z0-9]).{8,}$");
            Matcher matcher = pattern.matcher(password);
            if (!matcher.matches()) {
                AppUtils.showToast(dialog.getActivity(), R.string.error_invalid_password);
            } else {
                // Only the length is checked, so any 6 characters pass. With "Abcdef1!" typed
                // twice and code "12345", the first two checks pass and this toast shows.
                if (dialog.resetCodeInput.getText().length() != 6) {
                    AppUtils.showToast(dialog.getActivity(), R.string.error_incorrect_reset_code);
                } else {
                    if (dialog.listener != null) {
                        dialog.listener.onPasswordReset(dialog.newPasswordInput.getText().toString(), dialog.repeatPasswordInput.getText().toString(), dialog.resetCodeInput.getText().toString());
                    }
                    // Dismissal is done by hand here, also when no listener is set.
                    alertDialogr.dismiss();
                }
            }
        }
    }
}
