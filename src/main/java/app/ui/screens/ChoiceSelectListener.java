/*
 * Records a dropdown answer on its question JSON and shows or hides the fields that depend on it.
 * Position 0 clears the stored answer, and any later position maps to the choice one index lower.
 * When the question is flagged as a dependency, each dependent view found by the form gets its
 * visibility and "active" flag set from the new answer. Finally, focus moves from whatever holds
 * it in the scroll view to the selected item's view.
 */
package app.ui.screens;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceSelectListener implements AdapterView.OnItemSelectedListener {
    public final RegistrationFragment form;
    public final JSONObject question;

    public ChoiceSelectListener(RegistrationFragment form, JSONObject question) {
        this.form = form;
        this.question = question;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int selectedItem, long id) {
        String questionId = this.question.optString("id");
        JSONArray choices = this.question.optJSONArray("choices");
        String answerId = "";
        // Position 0 counts as no choice, so the answer key is removed and answerId stays empty;
        // otherwise, for example, position 3 reads choices entry 2.
        if (selectedItem == 0) {
            this.question.remove("answer");
        } else {
            try {
                JSONObject choice = choices.optJSONObject(selectedItem - 1);
                answerId = choice.getString("id");
                this.question.put("answer", answerId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (this.question.optBoolean("dependency")) {
            ArrayList<View> dependentViews = this.form.findDependentFields(questionId);
            for (int index = 0; index < dependentViews.size(); index++) {
                View view1 = dependentViews.get(index);
                // Each dependent view carries its own question object as its tag, and the "active"
                // flag written here is what SubmitClickListener checks before validating or
                // sending that question.
                JSONObject dependentQuestion = (JSONObject) view1.getTag();
                JSONArray showIf = dependentQuestion.optJSONArray("showIf");
                // An empty answer hides every dependent field. Matching is by exact id against
                // the array's entries.
                if (!TextUtils.isEmpty(answerId) && containsId(showIf, answerId)) {
                    view1.setVisibility(View.VISIBLE);
                    try {
                        dependentQuestion.put("active", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    view1.setVisibility(View.GONE);
                    try {
                        dependentQuestion.put("active", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        View currentFocus = this.form.scrollView.findFocus();
        if (currentFocus != null) currentFocus.clearFocus();

        view.requestFocus();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Compares id with each entry read as a string, stopping at the first match; an empty array
     * returns false.
     */
    static boolean containsId(JSONArray ids, String id) {
        for (int i = 0; i < ids.length(); i++) {
            if (id.equals(ids.optString(i))) return true;
        }
        return false;
    }
}
