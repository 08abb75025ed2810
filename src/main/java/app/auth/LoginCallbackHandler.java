/*
 * Handles the HTTP reply to a login or registration request. A successful body must carry "token"
 * and "refresh_token"; both are stored in the global preferences and in the static
 * SessionManager.cachedToken. After a registration, or when no email is known, the credentials go
 * straight to the AuthCallback on the main handler. Otherwise the user with tags is fetched first
 * through TokenWrapper, which may in turn refresh the user through AccessDeniedListener. Error
 * statuses and network failures reach onFailure on the main handler.
 */
package app.auth;

import android.os.Handler;

import app.sync.ApiClient.ApiResponse;
import app.model.Credentials;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;


import org.json.JSONException;
import org.json.JSONObject;

import pl.elnobex.mkonferencja.MKApp;

public class LoginCallbackHandler implements okhttp3.Callback {
    public final AuthCallback callback;
    public final String email;
    public final boolean fromRegistration;
    public final UserService service;

    public LoginCallbackHandler(UserService userService, AuthCallback authCallback, boolean fromRegistration, String email) {
        this.service = userService;
        this.callback = authCallback;
        this.fromRegistration = fromRegistration;
        this.email = email;
    }

    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) {
        JSONObject json = this.service.readJson(response);
        if (response.isSuccessful()) {
            response.toString();
            // If a key is missing, getString throws, the trace is printed and the partly filled
            // credentials still go on. For example, a body with "token" but no "refresh_token"
            // leaves password null and skips both preference writes and the cache.
            Credentials credentials = new Credentials();
            try {
                credentials.username = json.getString("token");
                credentials.password = json.getString("refresh_token");
                // MKApp.instance must be set. checkNotNull throws a NullPointerException
                // otherwise, and that exception is not caught by the JSONException handler.
                MKApp app = MKApp.instance;
                Intrinsics.checkNotNull(app);
                SessionManager sessionManager = app.getCacheManager();
                sessionManager.prefs.putString("accessToken", credentials.username);
                sessionManager.prefs.putString("refreshToken", credentials.password);
                SessionManager.cachedToken = credentials;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only a login with a known email triggers the user fetch. For example,
            // fromRegistration true skips the fetch even when an email is set.
            if (this.fromRegistration || this.email == null) {
                this.service.mainHandler.post(() -> this.callback.onTokenReceived(credentials));
            } else {
                this.service.fetchUserWithTags(new TokenWrapper(credentials));
            }
        } else {
            // A failure is posted to the main handler, as on the network-failure path.
            ApiResponse failure = this.service.parseResponse(response, json);
            this.service.mainHandler.post(() -> this.callback.onFailure(failure));
        }
    }

    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        // Code 0 with a null body stands for a transport failure without an HTTP status.
        ApiResponse response = new ApiResponse(0, null);
        Handler handler = this.service.mainHandler;
        final AuthCallback authCallback = this.callback;
        handler.post(() -> authCallback.onFailure(response));
    }

    // Finishes the login once the user data has been fetched with the new token.
    class TokenWrapper implements ResponseListener<JSONObject> {
        /**
         * Gives AccessDeniedListener a path back to this handler's callback through the wrapper.
         */
        final LoginCallbackHandler outer = LoginCallbackHandler.this;
        final Credentials credentials;

        TokenWrapper(Credentials credentials) {
            this.credentials = credentials;
        }

        @Override
        public void onSuccess(JSONObject data) {
            // This is a substring test on the whole serialized body, so "user" anywhere, as a key
            // or inside a value, triggers a user refresh. Any other body is passed on as the
            // success result.
            if (data.toString().contains("user")) {
                LoginCallbackHandler.this.service.refreshUser(new AccessDeniedListener(this));
            } else {
                LoginCallbackHandler.this.callback.onSuccess(data);
            }
        }

        @Override
        public void onError(ApiResponse error) {
            // A failed fetch goes straight to the auth callback, and the credentials are not
            // delivered.
            LoginCallbackHandler.this.callback.onFailure(error);
        }
    }
}
