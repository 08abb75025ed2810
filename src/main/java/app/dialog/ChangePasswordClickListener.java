/*
 * Validates the new password typed into a ChangePasswordDialog. If it passes, hands the old and
 * new passwords to the dialog's listener and closes the dialog.
 */
package app.dialog;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AlertDialog;
import android.view.View;

import app.sync.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.mkonferencja.kikeevents.R;

public final class ChangePasswordClickListener implements View.OnClickListener {
    public final ChangePasswordDialog dialog;
    public final AlertDialog alertDialog;

    public ChangePasswordClickListener(ChangePasswordDialog dialog, AlertDialog alertDialog) {
        this.dialog = dialog;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        ChangePasswordDialog dialog = this.dialog;
        AppCompatDialog alertDialogr = alertDialog;
        String password = dialog.newPasswordInput.getText().toString();
        // password regex
        Pattern pattern = Pattern.compile("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[^A-Za-z0-9]).{8,}$");
        Matcher matcher = pattern.matcher(password);
        if (matcher.matches()) {
            if (dialog.listener != null) {
                dialog.listener.onPasswordChanged(dialog.oldPasswordInput.getText().toString(), dialog.newPasswordInput.getText().toString());
            }
            // The dialog is dismissed even without a listener; on failure only a toast shows and
            // the dialog stays open.
            alertDialogr.dismiss();
        } else {
            AppUtils.showToast(dialog.getActivity(), R.string.error_invalid_password);
        }
    }
}
