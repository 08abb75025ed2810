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
    public String     userId;
    public String     userName;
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
     * Forgets the current conference (as when its login is abandoned): userId and the user URLs
     * are cleared and the public API URL is rebuilt for the login state.
     */
    public void clearSession(Context context) {
        configure(context, null, null);
    }

    public void configure(Context context, String username, String id) {
        this.baseUrl = System.getProperty("kikeevents.server", "https://events.example");
        UserService userService = new UserService(context);
        this.updateVersion (context);
        if (id == null) {
            this.userId = null;
            this.userApiUrl = null;
            this.userUrl = null;
        } else {
            if(userService.isLoggedIn()){
                this.apiVersion = "1/secured";
            } else {
                this.apiVersion = "1";
            }
            this.userApiUrl = baseUrl + "/api/" + apiVersion + "/" + id;
            this.userUrl = baseUrl + "/api/" + "1/secured" + "/user/" + id;
            this.userId = id;
            AppConfig p = MKApp.instance.getAppConfigFor(id);
            if (p != null) {
                // Without an AppConfig for this id, userName keeps its previous value.
                this.userName = p.savedLanguage();
            }
        }
        // apiVersion was already set from the login state above, so apiUrl follows it.
        this.apiUrl = baseUrl + "/api/" + apiVersion;
        this.userBaseUrl = baseUrl + "/api/" + "1/secured" +"/user";
    }
}
