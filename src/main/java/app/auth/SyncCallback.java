package app.auth;

import java.io.IOException;

import l0.e_2;
import l0.f;
import l0.h0_2;

import org.json.JSONObject;

/**
 * Calls back into repository for every outcome; the listener is never called directly from here.
 */
public class SyncCallback implements f {
	public final UserService repository;
	public final ResponseListener listener;

	public SyncCallback(UserService repository, ResponseListener listener) {
		this.repository = repository;
		this.listener = listener;
	}

	@Override
	public void a(e_2 request, h0_2 response) {
		// The body is read once, before the branch; only the second branch passes it to
		// parseResponse.
		JSONObject json = repository.readJson(response);
		if (response.f()) {
			repository.deliverEmpty(listener);
		} else {
			repository.deliver(listener, repository.parseResponse(response, json));
		}
	}

	@Override
	public void b(e_2 request, IOException e) {
		// Every I/O failure goes to deliverFailure; the exception itself is not passed on.
		repository.deliverFailure(listener);
	}
}
