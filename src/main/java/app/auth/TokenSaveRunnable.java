/*
 * Saves the tokens from a successful refresh reply; it runs on mainHandler2 after
 * AuthResponseHandler posts it. "token" and "refresh_token" are written to the global preferences
 * and to the static cache, and then the ChainedCallback's onDone runs.
 */
package app.auth;

import app.model.Credentials;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenSaveRunnable implements Runnable {
    public final AuthResponseHandler handler;
    public final JSONObject json;
    public final Callback callback;

    public TokenSaveRunnable(AuthResponseHandler authResponseHandler, JSONObject json, Callback callback) {
        this.handler = authResponseHandler;
        this.json = json;
        this.callback = callback;
    }

    @Override
    public void run() {
        AuthResponseHandler authResponseHandler = this.handler;
        JSONObject json = this.json;
        Callback callback = this.callback;
        SessionManager sessionManager = authResponseHandler.service;
        Objects.requireNonNull(sessionManager);
        Credentials credentials = new Credentials();
        // Unlike the login path, the writes below happen even when parsing fails. For example, a
        // body without "refresh_token" stores a null refresh token and caches credentials whose
        // password is null.
        try {
            credentials.username = json.getString("token");
            credentials.password = json.getString("refresh_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sessionManager.prefs.putString("accessToken", credentials.username);
        sessionManager.prefs.putString("refreshToken", credentials.password);
        // The cache is set before onDone runs, so a loadToken call made from the continuation
        // returns these credentials without reading the preferences.
        SessionManager.cachedToken = credentials;
        ((ChainedCallback) callback).onDone.run();
    }
}
