/*
 * OkHttp callback for MeetingRepository requests whose success carries no payload. The body is
 * parsed first, so handleError receives it on a failing status.
 */
package app.sync;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import app.auth.ResponseListener;

/**
 * Success delivers an empty result. A failing status hands handleError a retry that sends a copy of the same call.
 */
public class IntCallback implements Callback {
    public final MeetingRepository api;
    public final ResponseListener callback;
    public final int itemId;

    public IntCallback(MeetingRepository meetingRepository, ResponseListener responseListener, int i) {
        this.api = meetingRepository;
        this.callback = responseListener;
        this.itemId = i;
    }

    @Override
    public void onResponse(Call call, Response response) {
        JSONObject readJson = this.api.readJson(response);
        if (response.isSuccessful()) {
            this.api.deliverEmpty(this.callback);
        } else {
            MeetingRepository api = this.api;
            ResponseListener responseListener = this.callback;
            int itemId = this.itemId;
            // clone() is needed because an OkHttp Call can be enqueued only once, and passing this
            // reuses the same callback, so a repeated failure reaches handleError again.
            api.handleError(response, readJson, responseListener, () -> call.clone().enqueue(this));
        }
    }

    @Override
    public void onFailure(Call call, IOException cause) {
        // An IOException skips handleError and any retry, and the listener gets deliverFailure.
        this.api.deliverFailure(this.callback);
    }
}
