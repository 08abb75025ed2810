/*
 * Handles the HTTP reply to a token refresh made through SessionManager. It first clears the
 * static refreshing flag, then posts work to mainHandler2 so the follow-up runs on the main
 * looper. A success posts TokenSaveRunnable, and an error status posts ResponseDispatchRunnable. A
 * network failure posts NotifyFailureRunnable with a code-0 response.
 */
package app.auth;

import app.sync.ApiClient.ApiResponse;

import java.io.IOException;
import java.util.Objects;


import org.json.JSONObject;

public class AuthResponseHandler implements okhttp3.Callback {
    public final Callback callback;
    public final SessionManager service;

    public AuthResponseHandler(SessionManager sessionManager, Callback callback) {
        this.service = sessionManager;
        this.callback = callback;
    }

    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) {
        // Cleared on every outcome, here and in onFailure, before any follow-up work is posted.
        SessionManager.refreshing = false;
        JSONObject json = this.service.readJson(response);
        if (response.isSuccessful()) {
            Objects.requireNonNull(this.service);
            this.service.mainHandler2.post(new TokenSaveRunnable(this, json, this.callback));
        } else {
            ApiResponse apiResponse = this.service.parseResponse(response, json);
            this.service.mainHandler2.post(new ResponseDispatchRunnable(this, apiResponse, this.callback, json));
        }
    }

    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        SessionManager.refreshing = false;
        // Code 0 with no body marks a transport failure that carries no HTTP status.
        ApiResponse apiResponse = new ApiResponse(0, null);
        this.service.mainHandler2.post(new NotifyFailureRunnable(this.callback, apiResponse));
    }
}
