package app.sync;

import app.auth.ResponseListener;

import java.io.IOException;

import org.json.JSONObject;

/**
 * HTTP callback that reads the JSON response and delivers it, or the error, to a {@link ResponseListener}.
 */
public class ApiCallback implements okhttp3.Callback {

    public final ApiClient owner;
    /**
     * Listener notified of the result
     */
    public final ResponseListener request;


    public ApiCallback(ApiClient owner, ResponseListener request) {
        this.owner = owner;
        this.request = request;
    }


    /**
     *   Retrieve and deliver Json {@link ResponseListener}
     * @param call the finished call
     * @param response the received response
     */
    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) {
        // Read before the status is checked, so the error path also gets any parsed body.
        JSONObject json = this.owner.readJson(response);
        if(response.isSuccessful()) {
            this.owner.deliverJson(this.request, json);
        } else {
            ApiClient owner = this.owner;
            ResponseListener request = this.request;
            // The error handler also receives a task built from this callback and the same
            // listener.
            owner.handleError(response, json, request, new HolderPostTask(this, call));
        }
    }
    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        // A transport failure brings no response or JSON, so only the listener is told.
        this.owner.deliverFailure(this.request);
    }

}
