/*
 * Builds a Material alert dialog with an area-code input and a phone-number input. Both input
 * views go, together with this fragment, to a SubmitTextListener on the send button, while cancel
 * just closes the dialog. The SmsRequestListener is a public field set by the caller and is not
 * kept when the fragment is recreated.
 */
package app.dialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.fragment.app.DialogFragment;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import pl.mkonferencja.kikeevents.R;

/**
 * Asks for a phone number to send a reset code.
 */
public class ResetBySmsDialog extends DialogFragment {
    public static interface SmsRequestListener {
        void onPhoneNumberEntered(String phone);
    }

    public SmsRequestListener listener;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        View view = View.inflate(getActivity(), R.layout.dialog_reset_by_sms, null);
        EditText areaCodeInput = (EditText) view.findViewById(R.id.editTextInputAreaCode);
        EditText phoneInput = (EditText) view.findViewById(R.id.editTextInputPhoneNumber);
        builder.setTitle(getString(R.string.password_forgot));
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.send), new SubmitTextListener(this, areaCodeInput, phoneInput));
        builder.setNegativeButton(getString(R.string.cancel), null);
        return builder.create();
    }
}
