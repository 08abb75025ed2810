/*
 * Handles the reply to a MeetingRepository request whose body is not needed: a success status
 * gives the listener an empty result, any other status goes to handleError with a task that can
 * re-run the request, and a transport failure gives the listener a code-0 error.
 */
package app.sync;

import app.auth.ResponseListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * OkHttp callback that calls {@code deliverEmpty} on success or delegates
 * error handling to {@link MeetingRepository#handleError}.
 */
public class RequestCallback implements Callback {
    public RequestCallback(MeetingRepository api, ResponseListener callback, int retryCount) {
        this.api = api;
        this.callback = callback;
        this.retryCount = retryCount;
    }

    public final MeetingRepository api;
    public final ResponseListener callback;
    public final int retryCount;

    @Override
    public void onResponse(Call call, Response result) {
        // The body is read before checking the status, so the error JSON is ready for handleError
        // and the body is consumed either way.
        JSONObject jsonResp = api.readJson(result);
        if (result.isSuccessful()) {
            api.deliverEmpty(callback);
        } else {
            // The retry task carries this callback and its retry count, so when handleError
            // re-runs the request after a token refresh the reply comes back through the same
            // path.
            api.handleError(result, jsonResp, callback, new ServiceIdTask(this, retryCount, callback));
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        api.deliverFailure(callback);
    }
}
