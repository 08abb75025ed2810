/*
 * Handles a radio group answer. It scans the group's buttons for the checked choice id, updates
 * each dependent field's visibility and "active" flag when the question is a dependency, then
 * stores the answer and clears focus. Each button's tag holds its choice id, and each dependent
 * view's tag holds its question object.
 */
package app.ui.screens;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class RadioAnswerListener implements RadioGroup.OnCheckedChangeListener {
    public final RegistrationFragment form;
    public final JSONObject question;

    public RadioAnswerListener(RegistrationFragment form, JSONObject question) {
        this.form = form;
        this.question = question;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        String questionId = this.question.optString("id");
        String answerId = "";
        ArrayList<View> dependentViews = this.form.findDependentFields(questionId);
        int childCount = group.getChildCount();
        ArrayList<String> hiddenAnswers = new ArrayList<>();

        for (int index = 0; index < childCount; index++) {
            View child = group.getChildAt(index);
            // Children that are not RadioButtons are skipped, so only buttons decide the answer.
            if (child instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) child;
                String choiceId = (String) radioButton.getTag();

                // If more than one button reports checked, the last one in child order wins.
                if (radioButton.isChecked()) {
                    // With no button checked, answerId stays "". Because an empty answer matches
                    // any showIf, every dependent field is then shown.
                    answerId = choiceId;
                } else {
                    hiddenAnswers.add(choiceId);
                }
            }
        }

        if (this.question.optBoolean("dependency")) for (int dc = 0; dc < dependentViews.size(); dc++) {
            View dependentView = dependentViews.get(dc);
            JSONObject dependentQuestion = (JSONObject) dependentView.getTag();
            // Matches the answer against each entry of the showIf array.
            if (answerId.isEmpty() || ChoiceSelectListener.containsId(dependentQuestion.optJSONArray("showIf"), answerId)) {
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

        try {
            // Unlike the dropdown listener, the answer is always written, so an empty selection
            // stores an empty string instead of removing the key.
            question.put("answer", answerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only clears the current focus; unlike ChoiceSelectListener, no view is given focus
        // afterwards.
        View currentFocus = this.form.scrollView.findFocus();
        if (currentFocus != null) currentFocus.clearFocus();
    }
}
