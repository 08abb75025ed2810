package app.ui.screens;

import android.view.View;

/**
 * Advances the registration to the next step on click
 */
public final class SubmitClickListener2 implements View.OnClickListener {

    public final RegistrationFragment fragment;

    public SubmitClickListener2(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Same step change as a successful registration response, but no new submit URL is stored.
        fragment.advanceStep();
    }
}
