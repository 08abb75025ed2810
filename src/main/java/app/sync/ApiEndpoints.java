package app.sync;

import android.content.Context;

import app.auth.UserService;

import pl.elnobex.mkonferencja.MKApp;

// Backend URL configuration for the current user.
public class ApiEndpoints {
    public String     baseUrl;
    public String     userBaseUrl;
    public String     apiUrl;
    public String     userUrl;
    public String     userApiUrl;
    public String     slug;
    public String     language;
    public String     apiVersion = "1";

    /**
     * Ensures endpoints are configured; triggers re-creation if invalid.
     */
    public final void refreshEndpoints() {
        if (!isValid()) {
            MKApp.instance.initApiAndSlug();
        }
    }

    public boolean isValid() {
        return (this.baseUrl != null) && this.baseUrl.contains("https://") &&
                (this.userApiUrl != null) && userApiUrl.contains("https://") &&
                (this.userUrl != null) && userUrl.contains("https://") &&
                (this.apiUrl != null) && apiUrl.contains("https://") &&
                (this.userBaseUrl != null) && userBaseUrl.contains("https://");
    }

    public void updateVersion(Context context) {
        UserService userService = new UserService(context);
        if(userService.isLoggedIn()){
            this.apiVersion = "1/secured";
        } else {
            this.apiVersion = "1";
        }
    }

    /**
     * Forgets the current conference (as when its login is abandoned): slug and the user URLs
     * are cleared and the public API URL is rebuilt for the login state.
     */
    public void clearSession(Context context) {
        configure(context, null, null);
    }

    public void configure(Context context, String username, String slug) {
        this.baseUrl = System.getProperty("kikeevents.server", "https://events.example");
        UserService userService = new UserService(context);
        this.updateVersion (context);
        if (slug == null) {
            this.slug = null;
            this.userApiUrl = null;
            this.userUrl = null;
        } else {
            if(userService.isLoggedIn()){
                this.apiVersion = "1/secured";
            } else {
                this.apiVersion = "1";
            }
            this.userApiUrl = baseUrl + "/api/" + apiVersion + "/" + slug;
            this.userUrl = baseUrl + "/api/" + "1/secured" + "/user/" + slug;
            this.slug = slug;
            AppConfig p = MKApp.instance.getAppConfigFor(slug);
            if (p != null) {
                // Without an AppConfig for this slug, language keeps its previous value.
                this.language = p.savedLanguage();
            }
        }
        // apiVersion was already set from the login state above, so apiUrl follows it.
        this.apiUrl = baseUrl + "/api/" + apiVersion;
        this.userBaseUrl = baseUrl + "/api/" + "1/secured" +"/user";
    }
}
