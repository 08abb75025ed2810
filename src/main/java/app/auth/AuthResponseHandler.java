package app.auth;

import app.sync.ApiClient.ApiResponse;

import java.io.IOException;
import java.util.Objects;

import l0.f;

import org.json.JSONObject;

public class AuthResponseHandler implements f {
    public final Callback callback;
    public final SessionManager service;

    public AuthResponseHandler(SessionManager sessionManager, Callback callback) {
        this.service = sessionManager;
        this.callback = callback;
    }

    /**
     * The refreshing flag is reset first, whatever the outcome.
     */
    @Override
    public void a(l0.e_2 call, l0.h0_2 response) {
        SessionManager.refreshing = false;
        JSONObject json = this.service.readJson(response);
        // Success saves the tokens on the main handler. Any other status goes through the error
        // dispatch.
        if (response.f()) {
            Objects.requireNonNull(this.service);
            this.service.mainHandler2.post(new TokenSaveRunnable(this, json, this.callback));
        } else {
            ApiResponse apiResponse = this.service.parseResponse(response, json);
            this.service.mainHandler2.post(new ResponseDispatchRunnable(this, apiResponse, this.callback, json));
        }
    }

    @Override
    public void b(l0.e_2 call, IOException e) {
        SessionManager.refreshing = false;
        // A network failure becomes code 0 with no JSON body.
        ApiResponse apiResponse = new ApiResponse(0, null);
        this.service.mainHandler2.post(new NotifyFailureRunnable(this.callback, apiResponse));
    }
}
