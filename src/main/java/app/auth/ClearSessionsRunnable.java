/*
 * Logs the user out through a new UserService built from the session manager's context, passing 2.
 * It then drops every pending callback and message on mainHandler2.
 */
package app.auth;

public final class ClearSessionsRunnable implements Runnable {
    public final SessionManager sessionManager;

    public ClearSessionsRunnable(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void run() {
        SessionManager sessionManager = this.sessionManager;
        new UserService(sessionManager.appContext).logout(2);
        // With a null token, Android's Handler removes all queued callbacks and messages, not only
        // those of one owner.
        sessionManager.mainHandler2.removeCallbacksAndMessages(null);
    }
}
