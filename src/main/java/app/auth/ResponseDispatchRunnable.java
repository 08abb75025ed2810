/*
 * Sorts an error reply to a token refresh; it runs on mainHandler2 after AuthResponseHandler posts
 * it. A 401 whose raw body contains "Bad credentials" ends the session: every pending message on
 * mainHandler2 is removed and a LogoutRunnable is queued. Any other error, including one without a
 * parsed body, is posted back to the ChainedCallback's listener as onError. The callback must be a
 * ChainedCallback.
 */
package app.auth;

import android.os.Handler;

import app.sync.ApiClient.ApiResponse;

import java.util.Objects;

import org.json.JSONObject;

public final class ResponseDispatchRunnable implements Runnable {
    public final AuthResponseHandler handler;
    public final ApiResponse response;
    public final Callback callback;
    public final JSONObject json;

    public ResponseDispatchRunnable(AuthResponseHandler authResponseHandler, ApiResponse apiResponse, Callback callback, JSONObject json) {
        this.handler = authResponseHandler;
        this.response = apiResponse;
        this.callback = callback;
        this.json = json;
    }

    @Override
    public void run() {
        AuthResponseHandler authResponseHandler = this.handler;
        ApiResponse apiResponse = this.response;
        Callback callback = this.callback;
        JSONObject json = this.json;
        Objects.requireNonNull(authResponseHandler);
        // A reply without parsed JSON never reaches the credential check; it goes straight to the
        // listener.
        if (apiResponse.json == null) {
            ChainedCallback chainedCallback = (ChainedCallback) callback;
            Handler handler = chainedCallback.service.mainHandler2;
            ResponseListener listener = chainedCallback.listener;
            handler.post(() -> listener.onError(apiResponse));
        } else if (apiResponse.code == 401 && json.toString().contains("Bad credentials")) {
            // Rejected credentials end the session
            Objects.requireNonNull(authResponseHandler.service);
            // The clear runs before the LogoutRunnable is posted, so it drops whatever was queued
            // earlier but not the logout itself.
            authResponseHandler.service.mainHandler2.removeCallbacksAndMessages(null);
            ChainedCallback chainedCallback = (ChainedCallback) callback;
            chainedCallback.service.mainHandler2.post(new LogoutRunnable(chainedCallback));
        } else {
            // For example, 401 with {"message":"Bad credentials"} logs out, while 401 with "Token
            // expired" or 403 with "Bad credentials" ends here as onError.
            ChainedCallback chainedCallback = (ChainedCallback) callback;
            Handler handler = chainedCallback.service.mainHandler2;
            ResponseListener listener = chainedCallback.listener;
            handler.post(() -> listener.onError(apiResponse));
        }
    }
}
