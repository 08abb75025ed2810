/*
 * A listener that ignores both success and error. The constructor argument is accepted but not
 * stored, for calls whose result needs no handling.
 */
package app.auth;

import app.sync.ApiClient.ApiResponse;

import org.json.JSONObject;

public class EmptyResponseListener implements ResponseListener<JSONObject> {
    public EmptyResponseListener(ResponseListener<JSONObject> owner) {
    }

    @Override
    public void onError(ApiResponse apiResponse) {
    }

    @Override
    public void onSuccess(JSONObject json) {
    }
}
