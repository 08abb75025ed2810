/*
 * Holds what a refresh needs afterwards: onDone runs once the new tokens are saved, listener
 * receives errors, and service supplies mainHandler2 and the context used for logout.
 */
package app.auth;

public class ChainedCallback implements Callback {
    public final Runnable onDone;
    public final ResponseListener listener;
    public final SessionManager service;

    public ChainedCallback(SessionManager sessionManager, Runnable onDone, ResponseListener responseListener) {
        this.service = sessionManager;
        this.onDone = onDone;
        this.listener = responseListener;
    }
}
