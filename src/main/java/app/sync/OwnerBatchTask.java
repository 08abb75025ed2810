package app.sync;

import org.json.JSONArray;
import app.auth.ResponseListener;

/**
 * Defers owner.outer.fetchAgenda with the stored array and callback.
 */
public final class OwnerBatchTask implements Runnable {

    public final ApiClient2.AgendaLoader owner;

    public final JSONArray array;

    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2.AgendaLoader loader = owner;
        JSONArray a = array;
        ResponseListener cb = callback;
        loader.outer.fetchAgenda(a, cb);
    }

    /**
     * The array is stored by reference, not copied, so later edits reach fetchAgenda.
     */
    public OwnerBatchTask(ApiClient2.AgendaLoader owner, JSONArray array, ResponseListener callback) {
        this.owner = owner;
        this.array = array;
        this.callback = callback;
    }
}
