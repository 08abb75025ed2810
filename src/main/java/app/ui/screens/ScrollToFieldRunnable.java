/*
 * Finds the fragment field named by the JSON "id" value; optString gives an empty string when the
 * key is absent. If a view is found, it takes focus, the scroll view moves to its top offset and
 * flashHighlight animates it toward survey_red. Otherwise the run does nothing.
 */
package app.ui.screens;

import android.view.View;

import org.json.JSONObject;

import pl.mkonferencja.kikeevents.R;

/**
 * Scrolls to and highlights the field named by the "id" entry
 */
public final class ScrollToFieldRunnable implements Runnable {
    public final RegistrationFragment fragment;
    public final JSONObject json;

    public ScrollToFieldRunnable(RegistrationFragment fragment, JSONObject json) {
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
