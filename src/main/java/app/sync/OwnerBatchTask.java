/*
 * Wraps one ApiClient2 call in a Runnable so it can be posted to another thread or executor; every
 * run repeats the call with the same references.
 */
package app.sync;

import org.json.JSONArray;
import app.auth.ResponseListener;

/**
 * Defers owner.fetchAgenda with the stored array and callback.
 */
public final class OwnerBatchTask implements Runnable {

    public final ApiClient2 owner;

    public final JSONArray array;

    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2 loader = owner;
        JSONArray a = array;
        ResponseListener cb = callback;
        loader.fetchAgenda(a, cb);
    }

    /**
     * The arguments are stored as given, without null checks or copies, so a null owner fails only
     * inside run.
     */
    public OwnerBatchTask(ApiClient2 owner, JSONArray array, ResponseListener callback) {
        this.owner = owner;
        this.array = array;
        this.callback = callback;
    }
}
