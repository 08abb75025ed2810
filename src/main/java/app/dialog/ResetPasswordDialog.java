package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import pl.mkonferencja.kikeevents.R;

/**
 * Allows to pick a new password using a reset code.
 */
public class ResetPasswordDialog extends c0.n.b.l {
    /**
     * Always 0, assigned in the static initializer.
     */
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    public static interface ResetPasswordListener {
        void onPasswordReset(String pass1, String pass2, String code);
    }

    public EditText newPasswordInput;
    public EditText repeatPasswordInput;
    /**
     * Holds the reset code. ResetPasswordClickListener accepts it only at exactly 6 characters.
     */
    public EditText resetCodeInput;
    public ResetPasswordListener listener;


    @Override
    public Dialog G0(Bundle savedInstanceState) {
        f0.c.a.e.o.b builder = new f0.c.a.e.o.b(g());
        View view = View.inflate(g(), R.layout.dialog_reset_password, null);
        newPasswordInput = (EditText) view.findViewById(R.id.editTextPassword1);
        repeatPasswordInput = (EditText) view.findViewById(R.id.editTextPassword2);
        resetCodeInput = (EditText) view.findViewById(R.id.editTextPassword3);
        String title = z(R.string.password_set);
        builder.a_4.f = title;
        builder.g(view);
        builder.e(z(R.string.change), NoOpClickListener2.INSTANCE);
        builder.c(z(R.string.cancel), null);
        return builder.create();
    }

    @Override
    public void i0() {
        super.i0();
        c0.b.c.i dialog = (c0.b.c.i) l0;
        if (dialog != null) {
            Button positiveButton = dialog.d(-1);
            // This click handler checks all inputs and dismisses the dialog only when every check
            // passes, so bad input leaves it open.
            positiveButton.setOnClickListener(new ResetPasswordClickListener(this, dialog));
        }
    }

}
