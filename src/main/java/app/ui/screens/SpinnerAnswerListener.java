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
            // The spinner may list the device country ahead of countryCodes (one extra entry), so
            // positions are shifted by the difference. The answer is stored upper-cased.
            int offset = adapterView.getCount() - this.form.countryCodes.length;
            String code = selectedItem < offset ? java.util.Locale.getDefault().getCountry() : this.form.countryCodes[selectedItem - offset];
            this.question.put("answer", code.toUpperCase());
            String phoneCode = code;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
