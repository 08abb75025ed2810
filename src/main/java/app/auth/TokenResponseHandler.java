/*
 * Maps an HTTP reply to one listener call. A success passes the parsed JSON body to deliverJson.
 * An error status passes parseResponse's ApiResponse to deliver, and a transport failure goes to
 * deliverFailure.
 */
package app.auth;

import java.io.IOException;


import org.json.JSONObject;

public class TokenResponseHandler implements okhttp3.Callback {
    public final ResponseListener listener;
    public final UserService service;

    public TokenResponseHandler(UserService userService, ResponseListener responseListener) {
        this.service = userService;
        this.listener = responseListener;
    }

    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) {
        // The same parsed body serves both branches.
        JSONObject json = this.service.readJson(response);
        if (response.isSuccessful()) {
            this.service.deliverJson(this.listener, json);
        } else {
            this.service.deliver(this.listener, this.service.parseResponse(response, json));
        }
    }

    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        this.service.deliverFailure(this.listener);
    }
}
