package common.broadcast;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/** Sends the app's local broadcasts. */
public final class LogMessage {

    private LogMessage() {
    }

    /** Sends a local broadcast with the action and no extras. */
    public static void send(String action, LocalBroadcastManager manager) {
        manager.sendBroadcast(new Intent(action));
    }
}
