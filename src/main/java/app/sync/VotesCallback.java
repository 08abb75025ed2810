/*
 * OkHttp callback for ApiClient2 requests. On success it saves the response's my_votes array to
 * app preferences under "myVotes" as JSON text, then passes the full JSON on. Error statuses go to
 * handleError with a repeat task, and I/O failures go to deliverFailure.
 */
package app.sync;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import app.auth.ResponseListener;
import pl.elnobex.mkonferencja.MKApp;

public class VotesCallback implements Callback {
    public final ApiClient2 api;
    public final ResponseListener callback;

    public VotesCallback(ApiClient2 syncHelper, ResponseListener responseListener) {
        this.api = syncHelper;
        this.callback = responseListener;
    }

    @Override
    public void onResponse(Call call, Response response) {
        JSONObject readJson = this.api.readJson(response);
        if (response.isSuccessful()) {
            JSONArray optJSONArray = readJson.optJSONArray("my_votes");
            // When the response has no my_votes array, the stored value is left as it was instead
            // of being cleared.
            if (optJSONArray != null) {
                MKApp app = MKApp.instance;
                AppConfig config = app.getAppConfig();
                // toString writes compact JSON, so an array of 3 and 7 is saved as the text [3,7].
                String votes = optJSONArray.toString();
                // The preference is written before deliverJson, so the save is done before the
                // listener is called.
                config.prefs.putString("myVotes", votes);
            }
            this.api.deliverJson(this.callback, readJson);
        } else {
            ApiClient2 api = this.api;
            ResponseListener responseListener = this.callback;
            // HolderSendTask keeps the listener so handleError can repeat the request.
            api.handleError(response, readJson, responseListener, new HolderSendTask(this, responseListener));
        }
    }

    @Override
    public void onFailure(Call call, IOException cause) {
        this.api.deliverFailure(this.callback);
    }
}
