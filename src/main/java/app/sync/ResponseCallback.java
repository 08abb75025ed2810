package app.sync;

import java.io.IOException;

import org.json.JSONObject;

import app.auth.ResponseListener;

/**
 * Routes HTTP results to owner: successful responses go through saveSurveys and deliverJson, others
 * go to handleError, and I/O failures go to deliverFailure.
 */
public class ResponseCallback implements okhttp3.Callback {

    public final SurveyApi owner;

    public final ResponseListener request;

    public ResponseCallback(SurveyApi surveyApi, ResponseListener request) {
        this.owner = surveyApi;
        this.request = request;
    }

    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) {
        // The body is read once before branching, so the error path also receives it.
        JSONObject responseJSON = this.owner.readJson(response);
        if (response.isSuccessful()) {
            // Only a 200 response is stored and delivered; other successful codes deliver null.
            if (response.code() == 200) {
                this.owner.saveSurveys(responseJSON);
            } else {
                responseJSON = null;
            }
            this.owner.deliverJson(this.request, responseJSON);
        } else {
            this.owner.handleError(response, responseJSON, this.request, new HolderQueueTask(this, call));
        }
    }

    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        this.owner.deliverFailure(this.request);
    }
}
