/*
 * Turns an HTTP reply into exactly one listener call through UserService helpers. A success
 * delivers an empty result without passing on the body. An error status delivers the ApiResponse
 * parsed from the body, and a network failure goes to deliverFailure.
 */
package app.auth;

import java.io.IOException;


import org.json.JSONObject;

public class ProfileResponseHandler implements okhttp3.Callback {
    public final ResponseListener listener;
    public final UserService service;

    public ProfileResponseHandler(UserService userService, ResponseListener responseListener) {
        this.service = userService;
        this.listener = responseListener;
    }

    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) {
        // The body is read on every reply, before the status check, so parseResponse has it on the
        // error path.
        JSONObject json = this.service.readJson(response);
        if (response.isSuccessful()) {
            this.service.deliverEmpty(this.listener);
        } else {
            this.service.deliver(this.listener, this.service.parseResponse(response, json));
        }
    }

    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        this.service.deliverFailure(this.listener);
    }
}
