/*
 * On click, stores this question and view on the form as the current target and then opens the
 * image picker's options dialog, so both are already set when the dialog appears.
 */
package app.ui.screens;

import android.view.View;

import org.json.JSONObject;

public final class FocusAndEditListener implements View.OnClickListener {
    public final RegistrationFragment form;
    public final JSONObject question;
    public final View view;

    public FocusAndEditListener(RegistrationFragment form, JSONObject question, View view) {
        this.form = form;
        this.question = question;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        View currentFocus = form.scrollView.findFocus();
        if (currentFocus != null) currentFocus.clearFocus();

        this.form.registrationData = this.question;
        this.form.photoContainer = this.view;
        this.form.imagePicker.showOptionsDialog();
    }
}
