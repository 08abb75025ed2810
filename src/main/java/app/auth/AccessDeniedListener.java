/*
 * Decides how a login ends after LoginCallbackHandler.TokenWrapper asks for a user refresh. A
 * success, or an error whose body is not an "access_denied" error, still hands the saved
 * credentials to the auth callback. Only an explicit access_denied error reports a failure.
 */
package app.auth;

import app.sync.ApiClient.ApiResponse;
import app.sync.AppUtils;

import org.json.JSONObject;

public class AccessDeniedListener implements ResponseListener<JSONObject> {
    public final LoginCallbackHandler.TokenWrapper wrapper;

    public AccessDeniedListener(LoginCallbackHandler.TokenWrapper tokenWrapper) {
        this.wrapper = tokenWrapper;
    }

    @Override
    public void onError(ApiResponse apiResponse) {
        JSONObject json = apiResponse.json;
        // A missing body, or any other error value such as "expired", falls through to token
        // delivery. compareTo returns 0 only for the exact string "access_denied".
        if (json == null || AppUtils.optString(json, "error").compareTo("access_denied") != 0) {
            LoginCallbackHandler.TokenWrapper tokenWrapper = this.wrapper;
            tokenWrapper.outer.callback.onTokenReceived(tokenWrapper.credentials);
            return;
        }
        this.wrapper.outer.callback.onFailure(apiResponse);
    }

    @Override
    public void onSuccess(JSONObject json) {
        LoginCallbackHandler.TokenWrapper tokenWrapper = this.wrapper;
        tokenWrapper.outer.callback.onTokenReceived(tokenWrapper.credentials);
    }
}
