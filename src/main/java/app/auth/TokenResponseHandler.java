package app.auth;

import java.io.IOException;

import l0.f;

import org.json.JSONObject;

public class TokenResponseHandler implements f {
    public final ResponseListener listener;
    public final UserService service;

    public TokenResponseHandler(UserService userService, ResponseListener responseListener) {
        this.service = userService;
        this.listener = responseListener;
    }

    /**
     * Unlike the profile and simple handlers, success forwards the parsed JSON body to the
     * listener.
     */
    @Override
    public void a(l0.e_2 call, l0.h0_2 response) {
        JSONObject json = this.service.readJson(response);
        if (response.f()) {
            this.service.deliverJson(this.listener, json);
        } else {
            this.service.deliver(this.listener, this.service.parseResponse(response, json));
        }
    }

    @Override
    public void b(l0.e_2 call, IOException e) {
        // A network failure is delivered without a response.
        this.service.deliverFailure(this.listener);
    }
}
