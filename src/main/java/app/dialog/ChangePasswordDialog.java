/*
 * Shows a dialog with old- and new-password fields whose change button does not close the dialog
 * by itself. onCreateDialog inflates the layout, keeps both fields in public fields and registers
 * the buttons. onStart then takes the positive button from the built dialog and sets a click
 * handler directly on the view. That handler replaces the one AlertDialog installs, so the
 * automatic dismissal after a positive click no longer happens. The handling is left to
 * ChangePasswordClickListener, which receives this fragment and the dialog.
 */
package app.dialog;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.fragment.app.DialogFragment;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import pl.mkonferencja.kikeevents.R;

public class ChangePasswordDialog extends DialogFragment {
    public static final int DEFAULT_VALUE = 0;
    public EditText oldPasswordInput;
    public EditText newPasswordInput;
    public PasswordChangeListener listener;

    /**
     * Build dialogs with inflated layout
     *
     * @param savedInstanceState - bundle
     * @return Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        View view = View.inflate(getActivity(), R.layout.dialog_change_password, null);
        oldPasswordInput = view.findViewById(R.id.editTextOldPassword);
        newPasswordInput = view.findViewById(R.id.editTextNewPassword);
        builder.setTitle(getString(R.string.password_change));
        builder.setView(view);

        // placeholder listener; the positive button's click handler is replaced in i0()
        builder.setPositiveButton(getString(R.string.change), NoOpClickListener.INSTANCE);
        builder.setNegativeButton(getString(R.string.cancel), null);
        return builder.create();
    }

    /**
     * Sets on click listeners for buttons
     */
    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();

        // getDialog() returns null when the fragment shows no dialog. The button exists only once
        // the dialog is shown, which is why this runs in onStart and not in onCreateDialog.
        if (dialog != null) {
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new ChangePasswordClickListener(this, dialog));
        }
    }

    /**
     * Receives the old and the new password
     */
    public interface PasswordChangeListener {
        void onPasswordChanged(String oldPassword, String newPassword);
    }

}
