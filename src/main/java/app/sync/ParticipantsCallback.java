/*
 * OkHttp callback for MeetingRepository requests. On a successful status it hands the participants
 * array to ApiClient2.syncUsers and then passes the whole JSON to the listener. Other statuses go
 * to handleError with a repeat task, and I/O failures go to deliverFailure.
 */
package app.sync;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import app.auth.ResponseListener;

public class ParticipantsCallback implements Callback {
    public final MeetingRepository api;
    public final ResponseListener callback;

    public ParticipantsCallback(MeetingRepository meetingRepository, ResponseListener responseListener) {
        this.api = meetingRepository;
        this.callback = responseListener;
    }

    @Override
    public void onResponse(Call call, Response response) {
        JSONObject readJson = this.api.readJson(response);
        if (response.isSuccessful()) {
            // optJSONArray returns null when the key is missing or is not an array, so syncUsers
            // can receive null here.
            JSONArray participants = readJson.optJSONArray("participants");
            // syncUsers runs before deliverJson, so the listener is called only after the
            // participants have been passed on.
            ApiClient2.syncUsers(this.api, participants);
            this.api.deliverJson(this.callback, readJson);
        } else {
            MeetingRepository meetingRepository = this.api;
            ResponseListener responseListener = this.callback;
            // OwnerRequestTask keeps this callback and the listener so handleError can repeat the
            // request.
            meetingRepository.handleError(response, readJson, responseListener, new OwnerRequestTask(this, responseListener));
        }
    }

    @Override
    public void onFailure(Call call, IOException cause) {
        // A transport failure never reaches syncUsers or handleError.
        this.api.deliverFailure(this.callback);
    }
}
