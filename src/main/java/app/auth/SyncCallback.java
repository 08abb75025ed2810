/*
 * OkHttp callback that maps the outcome of a call to one UserService delivery for the stored
 * listener: deliverEmpty for a 2xx response, deliver with the parsed body for any other status,
 * and deliverFailure when the call fails with an IOException.
 */
package app.auth;

import java.io.IOException;


import org.json.JSONObject;

public class SyncCallback implements okhttp3.Callback {
	public final UserService repository;
	public final ResponseListener listener;

	public SyncCallback(UserService repository, ResponseListener listener) {
		this.repository = repository;
		this.listener = listener;
	}

	@Override
	public void onResponse(okhttp3.Call request, okhttp3.Response response) {
		// The body is read before the status check so that parseResponse has it on the error path;
		// on success it is read but not used.
		JSONObject json = repository.readJson(response);
		if (response.isSuccessful()) {
			repository.deliverEmpty(listener);
		} else {
			repository.deliver(listener, repository.parseResponse(response, json));
		}
	}

	@Override
	public void onFailure(okhttp3.Call request, IOException e) {
		repository.deliverFailure(listener);
	}
}
