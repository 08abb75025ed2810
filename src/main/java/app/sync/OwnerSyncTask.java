package app.sync;

import org.json.JSONArray;
import app.auth.ResponseListener;

/**
 * Defers owner.outer.sync(array, callback); the array is held by reference and read as it stands
 * at run time.
 */
public final class OwnerSyncTask implements Runnable {

    public final SyncHost owner;

    public final JSONArray array;

    public final ResponseListener callback;

    @Override
    public final void run() {
        SyncHost loader = owner;
        JSONArray a = array;
        ResponseListener cb = callback;
        loader.outer.sync(a, cb);
    }

    public OwnerSyncTask(SyncHost owner, JSONArray array, ResponseListener callback) {
        this.owner = owner;
        this.array = array;
        this.callback = callback;
    }
}
