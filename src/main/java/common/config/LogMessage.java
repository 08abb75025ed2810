package common.config;

import app.sync.ApiEndpoints;
import pl.elnobex.mkonferencja.MKApp;

/** Reads the app's server configuration. */
public final class LogMessage {

    private LogMessage() {
    }

    /** The server endpoints of the app's current account. */
    public static ApiEndpoints apiConfig(MKApp app) {
        return app.getAccountInfo();
    }
}
