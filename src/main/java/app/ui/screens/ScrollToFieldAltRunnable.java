/*
 * Looks up the registration field whose id is the JSON "id" value. If the field exists, it focuses
 * it, smooth-scrolls the fragment's scroll view to its top offset and flashes it with the
 * survey_red color. When no field matches, nothing happens; a missing "id" yields an empty string
 * from optString.
 */
package app.ui.screens;

import android.view.View;

import org.json.JSONObject;

import pl.mkonferencja.kikeevents.R;

/**
 * Scrolls to and highlights the field named by the "id" entry
 */
public final class ScrollToFieldAltRunnable implements Runnable {
    public final RegistrationFragment fragment;
    public final JSONObject json;

    public ScrollToFieldAltRunnable(RegistrationFragment fragment, JSONObject json) {
        this.fragment = fragment;
        this.json = json;
    }

    @Override
    public final void run() {
        View fieldView = fragment.findFieldById(json.optString("id"));
        if (fieldView != null) {
            fieldView.requestFocus();
            int top = fieldView.getTop();
            fragment.scrollView.smoothScrollTo(0, top);
            fragment.flashHighlight(fieldView, 0, fragment.getResources().getColor(R.color.survey_red));
        }
    }
}
