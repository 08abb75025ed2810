package app.sync;

import org.json.JSONArray;
import app.auth.ResponseListener;

/**
 * Defers owner.registerAgenda(array, callback); the array is held by reference and read as it stands
 * at run time.
 */
public final class OwnerSyncTask implements Runnable {

    public final RegistrationApi owner;

    public final JSONArray array;

    public final ResponseListener callback;

    @Override
    public final void run() {
        RegistrationApi loader = owner;
        JSONArray a = array;
        ResponseListener cb = callback;
        loader.registerAgenda(a, cb);
    }

    public OwnerSyncTask(RegistrationApi owner, JSONArray array, ResponseListener callback) {
        this.owner = owner;
        this.array = array;
        this.callback = callback;
    }
}
