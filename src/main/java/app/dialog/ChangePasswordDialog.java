package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import pl.mkonferencja.kikeevents.R;

public class ChangePasswordDialog extends c0.n.b.l {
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
    public Dialog G0(Bundle savedInstanceState) {
        f0.c.a.e.o.b builder = new f0.c.a.e.o.b(g());
        View view = View.inflate(g(), R.layout.dialog_change_password, null);
        oldPasswordInput = view.findViewById(R.id.editTextOldPassword);
        newPasswordInput = view.findViewById(R.id.editTextNewPassword);
        builder.f(z(R.string.password_change));
        builder.g(view);

        // placeholder listener; the positive button's click handler is replaced in i0()
        builder.e(z(R.string.change), NoOpClickListener.INSTANCE);
        builder.c(z(R.string.cancel), null);
        return builder.create();
    }

    /**
     * Sets on click listeners for buttons
     */
    @Override
    public void i0() {
        super.i0();

        c0.b.c.i dialog = (c0.b.c.i) l0;

        // When l0 is null no button is rewired, and only the placeholder listener remains.
        if (dialog != null) {
            Button positiveButton = dialog.d(DialogInterface.BUTTON_POSITIVE);
            // Set on the button itself so it takes over from the placeholder given to the builder;
            // the handler also receives the dialog.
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
