package app.dialog;

import android.view.View;

public final class LoginClickListener implements View.OnClickListener {
    public final LoginRequiredDialog fragment;

    public LoginClickListener(LoginRequiredDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // The listener can be null after recreation, so it is checked first, before L0.
        if (fragment.listener != null) {
            fragment.listener.onLogin();
        }
        fragment.dismiss();
    }
}
