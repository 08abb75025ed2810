/*
 * Builds authenticated OkHttp calls, reads and parses JSON replies, and routes failures to
 * listeners on the main thread. Each get, post and postJson call attaches the stored token and
 * adds a ConnectionStatusInterceptor, which updates two static fields shared by every instance and
 * broadcasts EVENT_CONNECTION results. handleError turns a failed reply into an ApiResponse and
 * picks one path: show the events list, deliver the error, clear the account after a 403, refresh
 * the token and retry, or clear sessions. The config helpers keep per-conference integers in
 * preferences keyed by slug and language.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.auth.AuthResponseHandler;
import app.auth.ChainedCallback;
import app.auth.ClearSessionsRunnable;
import app.auth.ResponseListener;
import app.auth.SessionManager;
import app.auth.ShowEventsListRunnable;
import app.model.Credentials;
import app.model.Tag;
import app.model.WallMessage;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.elnobex.mkonferencja.MKApp;

/**
 * Builds OkHttp {@link Request} instances with the access token attached.
 * Also hosts the response parsing primitives (parseResponse, handleError …) and the
 * connection-status interceptor that broadcasts whether the server could be reached.
 */
public class ApiClient {

    public final Context        appContext;
    public final OkHttpClient   httpClient;
    /**
     * Bound to the main looper, so every deliver* callback reaches the listener on the UI thread,
     * whichever OkHttp thread finished the call.
     */
    public final Handler        mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static, so failure counts are pooled across all clients; the interceptor reads and writes
     * both fields only while holding the ApiClient class lock.
     */
    public static int retryCount = 0;
    public static boolean connectionReported = false;

    /**
     * Keeps the application context rather than the one passed in, so the client does not hold a
     * shorter-lived context.
     */
    public ApiClient(Context ctxt) {
        this.appContext = ctxt.getApplicationContext();
        this.httpClient = MKApp.instance.getLifecycleHelper();
    }

    // Prepends https:// when the URL does not contain it.
    public final String ensureHttps(String url) {
        if (!url.contains("https://")) {
            url = "https://"+url;
        }
        return url;
    }

    public Call get(String url) {
        url = ensureHttps(url);
        Credentials token = MKApp.instance.getCacheManager().loadToken();
        Request.Builder builder = new Request.Builder()
                .url(url);
        // With no stored token the header is sent as "Bearer " with nothing after it; the token's
        // username field is the value sent.
        builder.addHeader("Authorization", "Bearer " + ((token != null) ? token.username : ""));

        Request request = builder.build();
        // The interceptor goes on a copy built from the shared client, so the shared client itself
        // never gains the interceptor and each call gets exactly one.
        OkHttpClient.Builder b = httpClient.newBuilder();
        b.addInterceptor(new ConnectionStatusInterceptor());
        return new OkHttpClient(b).newCall(request);
    }

    public Call post(String url, okhttp3.MultipartBody.Builder body) {
        url = ensureHttps(url);
        Credentials token = MKApp.instance.getCacheManager().loadToken();
        RequestBody requestBody = body.build();

        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(requestBody);
        builder.addHeader("Authorization", "Bearer " + ((token != null) ? token.username : ""));

        Request request = builder.build();
        OkHttpClient.Builder b = httpClient.newBuilder();
        b.addInterceptor(new ConnectionStatusInterceptor());
        return new OkHttpClient(b).newCall(request);
    }

    public Call postJson(String url, JSONObject json) {
        url = ensureHttps(url);
        Credentials token = MKApp.instance.getCacheManager().loadToken();
        MediaType JSON = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(JSON, json.toString());
        // The body above is already serialized; these fields only change the passed object.
        try {
            json.put("device_type", "android");
            json.put("app_version", "1.22.8");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(body);
        builder.addHeader("Authorization", "Bearer " + ((token != null) ? token.username : ""));

        Request request = builder.build();
        OkHttpClient.Builder b = httpClient.newBuilder();
        b.addInterceptor(new ConnectionStatusInterceptor());
        return new OkHttpClient(b).newCall(request);
    }

    // Query string with the language, d=1 and the device UUID (generated and stored on first use)
    public String buildLangQuery() {
        StringBuilder builder = new StringBuilder("?lang=");
        if (MKApp.instance.getAccountInfo().language == null) {
            MKApp.instance.getAccountInfo().language = Locale.getDefault().getLanguage();
        }
        // The language is filled from the device locale on first use and written back to the
        // account info, so later queries reuse it.
        builder.append(MKApp.instance.getAccountInfo().language).append("&d=1").append("&uuid=");
        String uuid = "";
        String stored = new PrefsStore("publicConfig", false).getString("uuid", "");
        if (stored != null) {
            uuid = stored;
        }
        // An empty stored value counts as missing, so a new random UUID is made once and saved;
        // later calls read the same one back.
        if (!(uuid.length() > 0)) {
            uuid = UUID.randomUUID().toString();
            new PrefsStore("publicConfig", false).putString("uuid", uuid);
        }
        builder.append(uuid);
        return builder.toString();
    }

    /**
     * Returns null if building the ApiResponse throws, so callers that read fields from the result
     * must be ready for null.
     */
    public ApiResponse parseResponse(Response response, JSONObject json) {
        ApiResponse resp = null;
        try {
            resp = new ApiResponse(response.code(), json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    public JSONObject readJson(Response result) {
        JSONObject json = new JSONObject();
        try {
            ResponseBody body = result.body();
            if (body != null) {
                json = new JSONObject(body.string());
                body.close();
            }
            json.toString();
        } catch (Exception e) {
            // ignored; caller treats failures as an empty JSON object.
        }
        return json;
    }

    public int getConfigInt(String key) {
        // Without a slug there is no conference store to read, so 0 is returned, the same value as
        // an absent key.
        if (MKApp.instance.getAccountInfo().slug == null) {
            return 0;
        }
        PrefsStore prefs = new PrefsStore("config_" + MKApp.instance.getAccountInfo().slug, false);
        // Keys are suffixed with the language. For example, key "tags" with language "en" is read
        // as "tagsen" from "config_" plus the slug.
        return prefs.getInt(key + MKApp.instance.getAccountInfo().language, 0);
    }

    public void clearConfig(String key) {
        PrefsStore prefs = new PrefsStore("config_" + MKApp.instance.getAccountInfo().slug, false);
        prefs.remove(key + MKApp.instance.getAccountInfo().language);
    }

    public void saveConfigEntry(Tag v) {
        if (TextUtils.isEmpty(v.name)) {
            return;
        }
        PrefsStore settings = new PrefsStore("config_" + MKApp.instance.getAccountInfo().slug, false);
        int prefTag = settings.getInt(v.name + MKApp.instance.getAccountInfo().language , 0);
        // Only a higher id overwrites the stored one: with 5 stored, a tag with id 7 writes 7,
        // while a tag with id 3 leaves 5.
        if (v.id > prefTag) {
            settings.putInt(v.name + MKApp.instance.getAccountInfo().language, v.id);
        }
    }

    public static class ApiResponse {
        public final JSONObject          json;
        public final int                 code;
        /**
         * Keyed by error code, so when two errors share a code the later field name replaces the
         * earlier one.
         */
        public final SparseArray<String> errorFields = new SparseArray<>();

        public String message;

        public ApiResponse(int code, JSONObject json) {
            this.code = code;
            this.json = json;
            if(json != null) {
                JSONArray errors = json.optJSONArray("errors");
                if (errors != null) {
                    for (int i = 0; i < errors.length(); i++) {
                        JSONObject error = errors.optJSONObject(i);
                        errorFields.put(error.optInt("code"), error.optString("field"));
                    }
                }
                // The message stays null when json is null, because this assignment only runs
                // inside the null check.
                message = AppUtils.optString(json, "message");
            }
        }

        public boolean hasErrorCode(int errorCode) {
            // optString yields an empty string for a missing field, so any listed code counts as
            // present even without a "field" entry.
            return errorFields.get(errorCode) != null;
        }

        public boolean hasFieldError(int errorCode, @SuppressWarnings("SameParameterValue") String fieldName) {
            // Scans every entry; since SparseArray keys are unique, at most one entry can match
            // the code, and its field must equal fieldName exactly.
            for(int i = 0; i < errorFields.size(); i++) {
                int error = errorFields.keyAt(i);
                String fld = errorFields.valueAt(i);
                if (error == errorCode && TextUtils.equals(fld, fieldName)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static class ConnectionStatusInterceptor implements Interceptor {

        @NonNull
        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Request request = chain.request();
            try {
                // A reply of any status code counts as reaching the server; only an exception from
                // proceed counts as a lost connection.
                Response response = chain.proceed(request);

                // reset the retry counter on success
                synchronized (ApiClient.class) {
                    ApiClient.retryCount = 0;
                    ApiClient.connectionReported = false;
                }

                Intent intent = new Intent("EVENT_CONNECTION");
                intent.putExtra("status", true);
                LocalBroadcastManager.getInstance(MKApp.instance).sendBroadcast(intent);

                return response;
            } catch (Exception e) {
                boolean report;
                synchronized (ApiClient.class) {
                    // Retry counter starts at 0
                    ApiClient.retryCount++;
                    // The first failure in a row is not reported; the second is, and only once.
                    // For example, counts 1, 2, 3 give no report, a report, then none, because the
                    // flag is set on the second.
                    report = (ApiClient.retryCount > 1) && (!ApiClient.connectionReported);
                    if (report) {
                        ApiClient.connectionReported = true;
                    }
                }
                if (report) {
                    Intent intent = new Intent("EVENT_CONNECTION");
                    intent.putExtra("status", false);
                    LocalBroadcastManager.getInstance(MKApp.instance).sendBroadcast(intent);

                    // Besides the offline broadcast, a connection check is scheduled with the
                    // argument 10; the exception is still rethrown so the caller's call fails as
                    // usual.
                    MKApp.instance.scheduleConnectionJob(10);
                }
                throw e;
            }
        }
    }

    /**
     * Order matters. The check for error code 920 runs first, and only then comes the
     * 401/403 handling. Any other status, or a 401/403 with null json, goes straight to
     * listener.onError.
     */
    public void handleError(Response response, JSONObject json, final ResponseListener listener, Runnable retry) {
        if (listener == null) return;
        SessionManager cacheManager = MKApp.instance.getCacheManager();
        // The error JSON is also flattened to a string so the branches below can match on
        // substrings of the raw reply.
        final ApiClient.ApiResponse resp = cacheManager.parseResponse(response, json);

        String message = (resp.json != null) ? resp.json.toString() : "";
        if (resp.hasErrorCode(920)) {
            cacheManager.mainHandler2.post(new ShowEventsListRunnable(cacheManager));
        } else if (resp.json != null && (resp.code == 401 || resp.code == 403)) {
            // A 401 whose body contains an "errors" array goes straight to the listener.
            if (resp.code == 401 && message.contains("\"errors\"")) {
                cacheManager.mainHandler2.post(() -> listener.onError(resp));
                return;
            }
            // access forbidden
            if (resp.code == 403) {
                // App state and this user's caches are cleared and the slug is nulled before the
                // listener and the ACCESS_DENIED broadcast are triggered.
                MKApp.instance.resetState(false);
                MKApp.instance.getUserData().clearCachesFor(MKApp.instance.getAccountInfo().slug);
                MKApp.instance.getAccountInfo().slug = null;
                cacheManager.mainHandler2.post(() -> listener.onError(resp));
                LocalBroadcastManager.getInstance(cacheManager.appContext).sendBroadcast(new Intent("ACTION_ACCESS_DENIED"));
                return;
            }

            // invalid token or credentials
            Credentials token = cacheManager.loadToken();
            // A refresh is tried only when the reply names neither a bad JWT nor bad credentials
            // and a refresh token (held in the token's password field) exists; otherwise the
            // sessions are cleared.
            if (!message.contains("Invalid JWT Token") && !message.contains("Bad credentials") && (token != null) && (token.password != null)) {
                // While another refresh is running, no second one starts; the original request is
                // re-run after 5000 ms instead, when the new token may be stored.
                if (SessionManager.refreshing) {
                    cacheManager.mainHandler2.postDelayed(retry, 5000L);
                    return;
                }
                // Set before the refresh request is sent, so any 401 that arrives meanwhile takes
                // the delayed-retry branch above.
                SessionManager.refreshing = true;
                // The chained callback holds the original retry and listener, so that after the
                // refresh reply is handled the first request can be re-run or its listener told.
                ChainedCallback retryCallback = new ChainedCallback(cacheManager, retry, listener);
                JSONObject refreshInfo = new JSONObject();
                try {
                    refreshInfo.put("refresh_token", token.password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String refreshUrl = MKApp.instance.getAccountInfo().baseUrl + "/api/1/secured/token/refresh";
                Call result = cacheManager.postJson(refreshUrl, refreshInfo);
                Callback callback = new AuthResponseHandler(cacheManager, retryCallback);
                result.enqueue(callback);
            } else {
                cacheManager.mainHandler2.post(new ClearSessionsRunnable(cacheManager));
            }
        } else {
            cacheManager.mainHandler2.post(() -> listener.onError(resp));
        }
    }

    public void deliverFailure(ResponseListener listener) {
        if (listener != null) {
            // Code 0 with null json marks a call that got no HTTP reply at all, so a listener can
            // tell it apart from a server error.
            deliver(listener, new ApiResponse(0, null));
        }
    }

    public void deliver(ResponseListener listener, ApiResponse resp) {
        if (listener != null) {
            mainHandler.post(() -> listener.onError(resp));
        }
    }

    public void deliverEmpty(ResponseListener<JSONObject> listener) {
        if (listener != null) {
            // Success with no payload goes through NullResultTask rather than a lambda, still
            // posted to the main thread.
            mainHandler.post(new NullResultTask(listener));
        }
    }

    public void deliverJson(ResponseListener<JSONObject> listener, JSONObject json) {
        if (listener != null) {
            mainHandler.post(() -> listener.onSuccess(json));
        }
    }

    public void deliverResult(ResponseListener<WallMessage> listener, WallMessage result) {
        if (listener != null) {
            mainHandler.post(() -> listener.onSuccess(result));
        }
    }
}
