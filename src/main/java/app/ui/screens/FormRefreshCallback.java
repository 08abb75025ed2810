/*
 * Completion handler that, whether the request succeeds or fails, makes the form reload its data
 * and then dismisses its progress indicator, in that order.
 */
package app.ui.screens;

import org.json.JSONObject;

import app.auth.ResponseListener;
import app.sync.ApiClient.ApiResponse;

public class FormRefreshCallback implements ResponseListener {
    public final RegistrationFragment form;

    public FormRefreshCallback(RegistrationFragment form) {
        this.form = form;
    }

    @Override
    public void onSuccess(Object result) {
        JSONObject json = (JSONObject) result;
        this.form.refreshData();
        this.form.dismissProgress();
    }

    @Override
    public void onError(ApiResponse apiResponse) {
        this.form.refreshData();
        this.form.dismissProgress();
    }
}
