package app.auth;

import java.io.IOException;

import l0.f;

import org.json.JSONObject;

public class ProfileResponseHandler implements f {
    public final ResponseListener listener;
    public final UserService service;

    public ProfileResponseHandler(UserService userService, ResponseListener responseListener) {
        this.service = userService;
        this.listener = responseListener;
    }

    /**
     * Success gives the listener no body, even if the server sent one. A failure status is parsed
     * before delivery.
     */
    @Override
    public void a(l0.e_2 call, l0.h0_2 response) {
        JSONObject json = this.service.readJson(response);
        if (response.f()) {
            this.service.deliverEmpty(this.listener);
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
