/*
 * Opens PrivacyPolicyActivity from the registration fragment with the "regulations" extra set to
 * true. It then replaces the default transition with the slide_in_right animation. The override
 * comes right after startActivity because it only applies to the transition just started.
 */
package app.ui.screens;

import android.content.Intent;
import android.view.View;

import pl.mkonferencja.kikeevents.R;
import pl.elnobex.mkonferencja.activities.PrivacyPolicyActivity;

/**
 * Opens the regulations in PrivacyPolicyActivity
 */
public final class PrivacyPolicyClickListener implements View.OnClickListener {
    public final RegistrationFragment fragment;

    public PrivacyPolicyClickListener(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(fragment.getActivity(), PrivacyPolicyActivity.class);
        intent.putExtra("regulations", true);
        fragment.startActivity(intent, null);
        fragment.requireActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }
}
