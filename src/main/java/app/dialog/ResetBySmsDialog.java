package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import pl.mkonferencja.kikeevents.R;

/**
 * Asks for a phone number to send a reset code.
 */
public class ResetBySmsDialog extends c0.n.b.l {
    /**
     * Receives a single phone string, although the form has separate area code and number fields.
     */
    public static interface SmsRequestListener {
        void onPhoneNumberEntered(String phone);
    }

    public SmsRequestListener listener;


    @Override
    public Dialog G0(Bundle savedInstanceState) {
        f0.c.a.e.o.b builder = new f0.c.a.e.o.b(g());
        View view = View.inflate(g(), R.layout.dialog_reset_by_sms, null);
        EditText areaCodeInput = (EditText) view.findViewById(R.id.editTextInputAreaCode);
        EditText phoneInput = (EditText) view.findViewById(R.id.editTextInputPhoneNumber);
        builder.f(z(R.string.password_forgot));
        builder.g(view);
        // Both inputs are handed to SubmitTextListener together with this dialog.
        builder.e(z(R.string.send), new SubmitTextListener(this, areaCodeInput, phoneInput));
        builder.c(z(R.string.cancel), null);
        return builder.create();
    }
}
