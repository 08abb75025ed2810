package app.sync;

import org.json.JSONArray;

import app.auth.ResponseListener;

/* Runs fetchMaterials again on the SyncHelper that owns the callback. */
public final class ArrayHandlerTask implements Runnable {
    public final SyncHelper.MaterialsCallback owner;
    public final JSONArray items;
    public final ResponseListener callback;

    @Override
    public final void run() {
        SyncHelper.MaterialsCallback owner = this.owner;
        JSONArray items = this.items;
        ResponseListener callback = this.callback;
        // this$0 is the SyncHelper that encloses MaterialsCallback. The same items array and
        // listener are passed back in.
        owner.this$0.fetchMaterials(items, callback);
    }

    public ArrayHandlerTask(SyncHelper.MaterialsCallback owner, JSONArray items, ResponseListener callback) {
        this.owner = owner;
        this.items = items;
        this.callback = callback;
    }
}
