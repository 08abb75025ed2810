/*
 * A JSON response listener with an extra callback that receives a ConferenceGroup on error.
 */
package app.sync;

import app.auth.ResponseListener;
import app.model.ConferenceGroup;

import org.json.JSONObject;

public interface ErrorCallback extends ResponseListener<JSONObject> {

    void onError(ConferenceGroup error);
}
