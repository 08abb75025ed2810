package app.sync;

import org.json.JSONArray;

import app.auth.ResponseListener;

/* Runs fetchMaterials again on the ApiClient2 that owns the callback. */
public final class ArrayHandlerTask implements Runnable {
    public final ApiClient2 owner;
    public final JSONArray items;
    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2 owner = this.owner;
        JSONArray items = this.items;
        ResponseListener callback = this.callback;
        // The same items array and
        // listener are passed back in.
        owner.fetchMaterials(items, callback);
    }

    public ArrayHandlerTask(ApiClient2 owner, JSONArray items, ResponseListener callback) {
        this.owner = owner;
        this.items = items;
        this.callback = callback;
    }
}
