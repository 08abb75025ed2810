/*
 * Collects a new password, its repetition and a reset code in a Material alert dialog. The
 * positive button is first created with a placeholder listener. In onStart it is given its own
 * View click listener, ResetPasswordClickListener, which validates the inputs and dismisses the
 * dialog only on success. The input fields are assigned in onCreateDialog and read by that click
 * listener.
 */
package app.dialog;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.fragment.app.DialogFragment;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import pl.mkonferencja.kikeevents.R;

/**
 * Allows to pick a new password using a reset code.
 */
public class ResetPasswordDialog extends DialogFragment {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    public static interface ResetPasswordListener {
        void onPasswordReset(String pass1, String pass2, String code);
    }

    public EditText newPasswordInput;
    public EditText repeatPasswordInput;
    public EditText resetCodeInput;
    public ResetPasswordListener listener;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        View view = View.inflate(getActivity(), R.layout.dialog_reset_password, null);
        newPasswordInput = (EditText) view.findViewById(R.id.editTextPassword1);
        repeatPasswordInput = (EditText) view.findViewById(R.id.editTextPassword2);
        resetCodeInput = (EditText) view.findViewById(R.id.editTextPassword3);
        String title = getString(R.string.password_set);
        builder.setTitle(title);
        builder.setView(view);
        // A positive button text and listener are needed here so the button exists; its click
        // handling is replaced in onStart.
        builder.setPositiveButton(getString(R.string.change), NoOpClickListener2.INSTANCE);
        builder.setNegativeButton(getString(R.string.cancel), null);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(-1);
            // Setting the button's own click listener replaces AlertDialog's handler, which would
            // dismiss on every click, so a failed check keeps the dialog open. onStart runs after
            // the dialog is shown, when its buttons are available.
            positiveButton.setOnClickListener(new ResetPasswordClickListener(this, dialog));
        }
    }

}
