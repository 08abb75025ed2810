/*
 * Ends the session after rejected credentials. It logs out through a new UserService built from
 * the ChainedCallback's SessionManager context, passing 2, then clears every queued callback and
 * message on mainHandler2.
 */
package app.auth;

public final class LogoutRunnable implements Runnable {
    public final ChainedCallback chainedCallback;

    public LogoutRunnable(ChainedCallback chainedCallback) {
        this.chainedCallback = chainedCallback;
    }

    @Override
    public void run() {
        ChainedCallback chainedCallback = this.chainedCallback;
        SessionManager sessionManager = chainedCallback.service;
        new UserService(sessionManager.appContext).logout(2);
        sessionManager.mainHandler2.removeCallbacksAndMessages(null);
    }
}
