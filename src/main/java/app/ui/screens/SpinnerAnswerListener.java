package app.ui.screens;

import android.view.View;
import android.widget.AdapterView;

import org.json.JSONException;
import org.json.JSONObject;

public class SpinnerAnswerListener implements AdapterView.OnItemSelectedListener {
    public final RegistrationFragment form;
    public final JSONObject question;

    public SpinnerAnswerListener(RegistrationFragment form, JSONObject question) {
        this.form = form;
        this.question = question;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int selectedItem, long id) {
        try {
            // Spinner positions index countryCodes directly, so the adapter must list the codes in
            // the same order. The answer is stored upper-cased.
            this.question.put("answer", this.form.countryCodes[selectedItem].toUpperCase());
            String phoneCode = this.form.countryCodes[selectedItem];
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
