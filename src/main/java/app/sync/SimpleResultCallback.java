/*
 * OkHttp callback for ConferenceRepository that never retries: success yields an empty result, and
 * any other response becomes a parsed error.
 */
package app.sync;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class SimpleResultCallback implements Callback {
    public final ConferenceRepository api;
    public final ErrorCallback callback;

    public SimpleResultCallback(ConferenceRepository conferenceRepository, ErrorCallback errorCallback) {
        this.api = conferenceRepository;
        this.callback = errorCallback;
    }

    @Override
    public void onResponse(Call call, Response response) {
        JSONObject readJson = this.api.readJson(response);
        // Only status 200 counts as success; a 201 or 204, which isSuccessful would accept, takes
        // the error path here.
        if (response.code() == 200) {
            this.api.deliverEmpty(this.callback);
        } else {
            this.api.deliver(this.callback, this.api.parseResponse(response, readJson));
        }
    }

    @Override
    public void onFailure(Call call, IOException cause) {
        // An IOException reports failure to the ErrorCallback without parsing anything.
        this.api.deliverFailure(this.callback);
    }
}
