/*
 * Sends "EVENT_SHOW_EVENTS_LIST" through the application's LocalBroadcastManager via
 * LogMessage.send, so only receivers registered in this process get it.
 */
package app.auth;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.broadcast.LogMessage;

public final class ShowEventsListRunnable implements Runnable {
    public final SessionManager sessionManager;

    public ShowEventsListRunnable(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void run() {
        LogMessage.send("EVENT_SHOW_EVENTS_LIST", LocalBroadcastManager.getInstance(this.sessionManager.appContext));
    }
}
