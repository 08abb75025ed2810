/*
 * Both callbacks, success and error, have empty bodies, and the constructor drops its AppConfig
 * argument without storing it.
 */
package app.sync;

import org.json.JSONObject;

import app.auth.ResponseListener;

/* Accepts any result and ignores it. */
public class EmptyCallback implements ResponseListener<JSONObject> {
    public EmptyCallback(AppConfig appConfig) {
    }

    @Override
    public void onSuccess(JSONObject result) {
    }

    @Override
    public void onError(ApiClient.ApiResponse response) {
    }
}
