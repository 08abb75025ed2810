/*
 * Receives the outcome of a login: a failed response, a JSON body, or the credentials read from a
 * token reply.
 */
package app.auth;

import app.sync.ApiClient.ApiResponse;
import app.model.Credentials;

import org.json.JSONObject;

public interface AuthCallback {
    void onFailure(ApiResponse response);
    void onSuccess(JSONObject response);
    void onTokenReceived(Credentials credentials);
}
