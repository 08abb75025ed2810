/*
 * Validates the current step's questions and, if they pass, sends their answers for the next step.
 * It hides the soft keyboard and walks the form's mainForm questions in order, stopping at the
 * first one that fails and posting a runnable on the form's handler to scroll to it. When all
 * pass, it shows a sending message and splits the active answers into file answers and text,
 * choice or checkbox answers. It then makes a single register call whose result goes to
 * RegistrationCallback.
 */
package app.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.sync.AppUtils;
import app.sync.RegistrationApi;
import pl.mkonferencja.kikeevents.R;

public final class SubmitClickListener implements View.OnClickListener {
    public final RegistrationFragment form;

    public SubmitClickListener(RegistrationFragment form) {
        this.form = form;
    }

    @Override
    public final void onClick(View view) {
        // The request is sent for the step after the form's current one, so currentStep 2 submits
        // as step 3.
        int step = this.form.currentStep + 1;
        if (this.form.getActivity() != null) {
            Activity activity = this.form.getActivity();
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when nothing is focused; the catch absorbs the
            // resulting exception so validation still runs.
            if (inputManager != null) try {
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            } catch (Exception ignored) {
            }
        }

        // 1 means every question so far has passed; it is set to 0 on the first failure, which
        // also ends the loop.
        int validationResult = 1;

        for (int index = 0; index < this.form.mainForm.length(); index++) {
            JSONObject question = this.form.mainForm.optJSONObject(index);
            String answer = AppUtils.optString(question, "answer");
            JSONObject options = question.optJSONObject("options");
            // Questions without an options object never count as required.
            if (options != null && options.optBoolean("required")) {
                // A required question fails when it is active and either empty or an email question
                // whose answer does not match.
                if (question.optBoolean("active") && (TextUtils.isEmpty(answer) || TextUtils.equals(question.optString("mobileType"), "email") && !Patterns.EMAIL_ADDRESS.matcher(answer).matches())) {
                    validationResult = 0;
                    // Required failures and invalid email failures post different scroll
                    // runnables, both queued on the handler, so scrolling runs after this click
                    // returns.
                    this.form.handler.post(new ScrollToFieldRunnable(this.form, question));
                    break;
                }
            }

            // Applies to every active email question, required or not, that has an answer.
            // An empty answer is left to the required check above.
            if (question.optBoolean("active") && !TextUtils.isEmpty(answer) && TextUtils.equals(question.optString("mobileType"), "email") && !Patterns.EMAIL_ADDRESS.matcher(answer).matches()) {
                validationResult = 0;
                this.form.handler.post(new ScrollToFieldAltRunnable(this.form, question));
                break;
            }
        }

        if (validationResult != 0) {
            this.form.showMessageRes(R.string.sending);
            RegistrationApi api = new RegistrationApi(this.form.getActivity());
            JSONArray fileAnswers = new JSONArray();
            JSONArray answers = new JSONArray();

            // Inactive questions, such as dependents hidden by the answer listeners, are skipped,
            // so their answers are never sent even when filled in.
            for (int questionIndex = 0; questionIndex < this.form.mainForm.length(); questionIndex++) {
                JSONObject question = this.form.mainForm.optJSONObject(questionIndex);
                if (question.optBoolean("active")) {
                    JSONObject answer = new JSONObject();
                    switch (question.optString("type")) {
                        // File answers go into their own array and are sent even when empty,
                        // because no has check applies here.
                        case "file":
                            try {
                                answer.put("id", question.optString("id"));
                                answer.put("a", question.optString("answer"));
                                fileAnswers.put(answer);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            break;

                        case "text":
                        case "choice":
                            try {
                                // Text and choice answers are sent only when the key exists, so a
                                // dropdown reset to position 0 (key removed) is left out, while an
                                // empty string is still sent.
                                if (question.has("answer")) {
                                    String textAnswer = question.optString("answer");
                                    answer.put("id", question.optString("id"));
                                    answer.put("a", textAnswer);
                                    answers.put(answer);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            break;

                        case "checkbox":
                            try {
                                String textAnswer = question.optString("answer");
                                // Checkboxes are sent only when the stored answer reads "true";
                                // ToggleListener removes the key when unchecked, which reads as an
                                // empty string here. Types not listed add nothing.
                                if (textAnswer.compareTo("true") == 0) {
                                    answer.put("id", question.optString("id"));
                                    answer.put("a", textAnswer);
                                    answers.put(answer);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            break;
                    }
                }
            }
            // Both arrays go out in one request, and RegistrationCallback gets the form so it can
            // handle the reply.
            api.register(step, answers, fileAnswers, null, new RegistrationCallback(this.form));
        }
    }
}
