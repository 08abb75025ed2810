/*
 * OkHttp callback used by ApiClient2 requests. It parses the body once and then branches on
 * isSuccessful, which is true for any 2xx status.
 */
package app.sync;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import app.auth.ResponseListener;

/**
 * Success delivers the parsed JSON as is. A failing status goes to handleError with OwnerRequestRunnable so
 * the request can be repeated.
 */
public class UserCallback implements Callback {
    public final ApiClient2 api;
    public final ResponseListener callback;

    public UserCallback(ApiClient2 syncHelper, ResponseListener responseListener) {
        this.api = syncHelper;
        this.callback = responseListener;
    }

    @Override
    public void onResponse(Call call, Response response) {
        JSONObject readJson = this.api.readJson(response);
        if (response.isSuccessful()) {
            this.api.deliverJson(this.callback, readJson);
        } else {
            ApiClient2 api = this.api;
            ResponseListener responseListener = this.callback;
            // OwnerRequestRunnable is built from this callback and the listener, not from the
            // client, so a repeat keeps the same listener wiring.
            api.handleError(response, readJson, responseListener, new OwnerRequestRunnable(this, responseListener));
        }
    }

    @Override
    public void onFailure(Call call, IOException cause) {
        // Network failures get no repeat task; only an HTTP error status goes through handleError.
        this.api.deliverFailure(this.callback);
    }
}
