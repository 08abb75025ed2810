package app.dialog;

import android.view.View;

public final class LoginClickListener implements View.OnClickListener {
    public final LoginRequiredDialog fragment;

    public LoginClickListener(LoginRequiredDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Requires a listener, because it is called with no null check, before L0.
        fragment.listener.onLogin();
        fragment.dismiss();
    }
}
