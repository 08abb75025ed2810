/*
 * Keeps the arguments of one fetchStaticPage call, a root id, a notify flag, a tags array and a
 * listener, so the same call can be made again.
 */
package app.sync;

import org.json.JSONArray;

import app.auth.ResponseListener;

/* Runs fetchStaticPage again on the ApiClient2 that owns the callback. */
public final class StaticPageTask implements Runnable {
    public final ApiClient2 owner;
    public final int rootId;
    public final boolean notify;
    /**
     * The tags array is held by reference, so any change made to it before run is seen by the
     * repeated call.
     */
    public final JSONArray tags;
    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2 owner = this.owner;
        int rootId = this.rootId;
        boolean notify = this.notify;
        JSONArray tags = this.tags;
        ResponseListener callback = this.callback;
        owner.fetchStaticPage(rootId, notify, tags, callback);
    }

    public StaticPageTask(ApiClient2 owner, int rootId, boolean notify, JSONArray tags, ResponseListener callback) {
        this.owner = owner;
        this.rootId = rootId;
        this.notify = notify;
        this.tags = tags;
        this.callback = callback;
    }
}
