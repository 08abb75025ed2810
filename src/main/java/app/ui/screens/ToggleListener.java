/*
 * Handles a checkbox-style question. When it is a dependency, each dependent field is shown or
 * hidden by comparing its hideIf flag with the new checked state, and the question's answer is
 * then set to true or removed. Dependent views carry their question objects as tags, and the
 * "active" flag written here decides whether SubmitClickListener validates and sends them.
 */
package app.ui.screens;

import android.view.View;
import android.widget.CompoundButton;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final RegistrationFragment form;
    public final JSONObject question;

    public ToggleListener(RegistrationFragment form, JSONObject question) {
        this.form = form;
        this.question = question;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        String questionId = this.question.optString("id");
        if (this.question.optBoolean("dependency")) {
            ArrayList<View> dependentViews = this.form.findDependentFields(questionId);
            for (int index = 0; index < dependentViews.size(); index++) {
                View dependentView = dependentViews.get(index);
                JSONObject dependentQuestion = (JSONObject) dependentView.getTag();
                // A field shows when hideIf differs from the state: hideIf false shows it when
                // checked, hideIf true shows it when unchecked, and a missing hideIf reads as
                // false.
                if (dependentQuestion.optBoolean("hideIf") != isChecked) {
                    dependentView.setVisibility(View.VISIBLE);
                    try {
                        dependentQuestion.put("active", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    dependentView.setVisibility(View.GONE);
                    try {
                        dependentQuestion.put("active", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        try {
            if (isChecked) {
                this.question.put("answer", true);
            } else {
                // Unchecking removes the key instead of storing false.
                this.question.remove("answer");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
