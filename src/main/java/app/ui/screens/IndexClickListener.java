package app.ui.screens;

import android.view.View;

/**
 * Passes the stored index to the registration fragment on click
 */
public final class IndexClickListener implements View.OnClickListener {
    public final RegistrationFragment fragment;
    public final int index;

    public IndexClickListener(RegistrationFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        // The index is fixed at construction, so each clickable choice needs its own listener
        // instance.
        fragment.finishRegistration(index);
    }
}
