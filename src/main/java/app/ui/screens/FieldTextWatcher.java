package app.ui.screens;

import android.text.Editable;
import android.text.TextWatcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a text field's answer in its question: the typed text is stored as "answer", and an
 * emptied field removes it so the question reads as unanswered.
 */
public final class FieldTextWatcher implements TextWatcher {
    public final RegistrationFragment form;
    public final JSONObject question;

    public FieldTextWatcher(RegistrationFragment form, JSONObject question) {
        this.form = form;
        this.question = question;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s != null ? s.toString() : "";
        try {
            if (text.isEmpty()) {
                this.question.remove("answer");
            } else {
                this.question.put("answer", text);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
