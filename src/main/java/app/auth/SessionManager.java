/*
 * An API client that keeps the auth tokens. The cachedToken and refreshing fields are static, so
 * they are shared by every instance in the process. Tokens are persisted under "accessToken" and
 * "refreshToken" in the "global" PrefsStore. loadToken prefers the cache and falls back to the
 * preferences, and mainHandler2 carries refresh callbacks to the main looper.
 */
package app.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.sync.ApiClient;
import app.sync.PrefsStore;
import app.model.Credentials;

public class SessionManager extends ApiClient {
    // Tokens cached for the whole process; null when none are stored
    public static Credentials cachedToken;
    /**
     * Cleared by AuthResponseHandler on every reply and on every failure.
     */
    public static boolean refreshing;
    public final Handler mainHandler2 = new Handler(Looper.getMainLooper());
    public final PrefsStore prefs = new PrefsStore("global", true);

    public SessionManager(Context context) {
        super(context);
    }

    /**
     * An empty or missing stored access token yields null, and that null is cached too. Because
     * the cache check treats null as absent, the next call reads the preferences again. For
     * example, accessToken "" returns null each time until a token is saved.
     */
    public Credentials loadToken() {
        Credentials credentials = cachedToken;
        if (credentials != null) {
            return credentials;
        }
        Credentials loaded = new Credentials();
        loaded.username = this.prefs.getString("accessToken", "");
        loaded.password = this.prefs.getString("refreshToken", "");
        boolean empty = TextUtils.isEmpty(loaded.username);
        Credentials result = null;
        if (!empty) {
            result = loaded;
        }
        cachedToken = result;
        return result;
    }
}
