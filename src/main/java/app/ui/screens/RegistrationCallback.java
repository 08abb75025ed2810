/*
 * Handles the result of a registration request made for RegistrationFragment; both paths dismiss
 * the progress indicator first. On success it stores the response's "token" string in the
 * fragment's submitUrl and moves to the next step. On failure it picks an error snackbar by
 * searching the raw JSON text for code substrings. For one code it also scrolls to, focuses and
 * flashes the field named in the response.
 */
package app.ui.screens;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import app.auth.ResponseListener;
import app.sync.ApiClient.ApiResponse;
import app.sync.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.mkonferencja.kikeevents.R;

public class RegistrationCallback implements ResponseListener {
    public final RegistrationFragment fragment;

    public RegistrationCallback(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Object result) {
        // The success result must be a JSONObject; any other type makes the cast throw.
        JSONObject response = (JSONObject) result;
        fragment.dismissProgress();
        fragment.submitUrl = AppUtils.optString(response, "token");
        fragment.advanceStep();
    }

    @Override
    public void onError(ApiResponse response) {
        fragment.dismissProgress();
        JSONObject json = response.json;
        // A null body is treated as a connection failure rather than a rejection by the server.
        if (json == null) {
            // Communication error
            AppUtils.showSnackbar(fragment.rootView, fragment.getString(R.string.error_connection), Color.RED,
                Color.WHITE);
        } else {
            String responseStr = json.toString();
            // Matching is a substring search over the whole JSON text, so branch order decides the
            // message. A body containing "954" with "email" and also "1040" shows only the first
            // message.
            if (responseStr.contains("954") && responseStr.contains("email")) {
                AppUtils.showSnackbar(fragment.rootView, fragment.getString(R.string.error_invalid_email),
                    Color.RED, Color.WHITE);
            } else if (responseStr.contains("1040")) {
                AppUtils.showSnackbar(fragment.rootView, fragment.getString(R.string.error_user_registred),
                    Color.RED, Color.WHITE);
            } else if (responseStr.contains("1039")) {
                try {
                    // The text is parsed again to read the "field" of the first entry in "errors".
                    // A missing array or entry gives an empty field id, and then only the snackbar
                    // is shown.
                    JSONObject errorJson = new JSONObject(responseStr);
                    JSONArray errorsJson = errorJson.optJSONArray("errors");
                    JSONObject errorInfoJson = errorsJson != null ? errorsJson.optJSONObject(0) : null;
                    String fieldId = errorInfoJson != null ? errorInfoJson.optString("field") : "";
                    if (!TextUtils.isEmpty(fieldId)) {
                        final View fieldView = fragment.findFieldById(fieldId);
                        if (fieldView != null) {
                            fieldView.requestFocus();
                            final int top = fieldView.getTop();
                            // Scrolls using the field's top offset within its parent as the
                            // target.
                            fragment.scrollView.smoothScrollTo(0, top);
                            fragment.flashHighlight(fieldView, 0, fragment.getResources().getColor(R.color.survey_red));
                        }
                    }
                    AppUtils.showSnackbar(fragment.rootView, fragment.getString(R.string.error_1039),
                        Color.RED, Color.WHITE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showSnackbar(fragment.rootView, fragment.getString(R.string.error),
                        Color.RED, Color.WHITE);
                }
            } else if (responseStr.contains("970") && responseStr.contains("billingVATId")) {
                AppUtils.showSnackbar(fragment.rootView, fragment.getString(R.string.error_nip),
                    Color.RED, Color.WHITE);
            } else {
                // Any other error body falls back to the generic error text.
                AppUtils.showSnackbar(fragment.rootView, fragment.getString(R.string.error),
                    Color.RED, Color.WHITE);
            }
        }
    }
}
