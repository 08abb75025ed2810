package app.auth;

/**
 * Holds the session manager so the EVENT_SHOW_EVENTS_LIST call can run later with its app context.
 */
public final class ShowEventsListRunnable implements Runnable {
    public final SessionManager sessionManager;

    public ShowEventsListRunnable(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void run() {
        f0.a.a.a.a.O("EVENT_SHOW_EVENTS_LIST", c0.r.a.a.a(this.sessionManager.appContext));
    }
}
