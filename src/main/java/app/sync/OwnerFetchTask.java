/*
 * Turns one ApiClient2 call into a Runnable for a thread or executor, holding its three references
 * until run; each run issues the call again.
 */
package app.sync;

import org.json.JSONArray;
import app.auth.ResponseListener;

/**
 * Defers owner.fetchNotifications with the stored array and callback.
 */
public final class OwnerFetchTask implements Runnable {

    public final ApiClient2 owner;

    public final JSONArray array;

    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2 loader = owner;
        JSONArray a = array;
        ResponseListener cb = callback;
        loader.fetchNotifications(a, cb);
    }

    /**
     * References are stored unchecked and uncopied, so a null owner only fails once run is
     * invoked.
     */
    public OwnerFetchTask(ApiClient2 owner, JSONArray array, ResponseListener callback) {
        this.owner = owner;
        this.array = array;
        this.callback = callback;
    }
}
