/*
 * OkHttp callback for ApiClient2 with no retry: success delivers the parsed JSON, and an
 * IOException goes to deliverFailure.
 */
package app.sync;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import app.auth.ResponseListener;

public class ResultCallback implements Callback {
    public final ApiClient2 api;
    public final ResponseListener callback;

    public ResultCallback(ApiClient2 syncHelper, ResponseListener responseListener) {
        this.api = syncHelper;
        this.callback = responseListener;
    }

    @Override
    public void onResponse(Call call, Response response) {
        JSONObject readJson = this.api.readJson(response);
        if (response.isSuccessful()) {
            this.api.deliverJson(this.callback, readJson);
        } else {
            // Any non-2xx status is turned by parseResponse into a result passed straight to
            // deliver, with no handleError step.
            this.api.deliver(this.callback, this.api.parseResponse(response, readJson));
        }
    }

    @Override
    public void onFailure(Call call, IOException cause) {
        this.api.deliverFailure(this.callback);
    }
}
