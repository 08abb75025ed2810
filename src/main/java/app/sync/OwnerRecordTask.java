/*
 * Bundles an int and three JSONArray references with a listener so that a RegistrationApi call can
 * run later on another thread or executor; every run repeats the call.
 */
package app.sync;

import org.json.JSONArray;
import app.auth.ResponseListener;

/**
 * Holds the arguments for owner.register and passes them unchanged, in constructor order, when
 * run.
 */
public final class OwnerRecordTask implements Runnable {

    public final RegistrationApi owner;

    public final int index;

    public final JSONArray first;

    public final JSONArray second;

    public final JSONArray third;

    public final ResponseListener callback;

    @Override
    public final void run() {
        RegistrationApi loader = owner;
        int idx = index;
        JSONArray a1 = first;
        JSONArray a2 = second;
        JSONArray a3 = third;
        ResponseListener cb = callback;
        // The three arrays are passed as the same objects, so entries added to them after
        // construction are part of the call.
        loader.register(idx, a1, a2, a3, cb);
    }

    public OwnerRecordTask(RegistrationApi owner, int index, JSONArray first, JSONArray second,
                    JSONArray third, ResponseListener callback) {
        this.owner = owner;
        this.index = index;
        this.first = first;
        this.second = second;
        this.third = third;
        this.callback = callback;
    }
}
