package app.sync;

import java.io.IOException;

import org.json.JSONObject;

import app.auth.ResponseListener;

/**
 * Routes HTTP results to owner: successful responses go through storeJson and deliverJson, others
 * go to handleError, and I/O failures go to deliverFailure.
 */
public class ResponseCallback implements l0.f {

    public final SurveyApi owner;

    public final ResponseListener request;

    public ResponseCallback(SurveyApi surveyApi, ResponseListener request) {
        this.owner = surveyApi;
        this.request = request;
    }

    @Override
    public void a(l0.e_2 call, l0.h0_2 response) {
        // The body is read once before branching, so the error path also receives it.
        JSONObject responseJSON = this.owner.readJson(response);
        if (response.f()) {
            // Only a 200 response is stored and delivered; other successful codes deliver null.
            if (response.i == 200) {
                this.owner.storeJson(responseJSON);
            } else {
                responseJSON = null;
            }
            this.owner.deliverJson(this.request, responseJSON);
        } else {
            this.owner.handleError(response, responseJSON, this.request, new HolderQueueTask(this, this.request));
        }
    }

    @Override
    public void b(l0.e_2 call, IOException e) {
        this.owner.deliverFailure(this.request);
    }
}
