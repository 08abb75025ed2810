package app.sync;

import org.json.JSONObject;

import app.auth.ResponseListener;

/* Accepts any result and ignores it. */
public class EmptyCallback implements ResponseListener {
    public EmptyCallback(AppConfig appConfig) {
    }

    @Override
    public void onSuccess(Object result) {
        // The cast throws ClassCastException for anything but a JSONObject; null passes.
        JSONObject jSONObject = (JSONObject) result;
    }

    /**
     * Errors are dropped as well.
     */
    @Override
    public void onError(ApiClient.ApiResponse response) {
    }
}
