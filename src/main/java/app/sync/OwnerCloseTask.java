package app.sync;

import app.auth.ResponseListener;

/**
 * Defers owner.fetchMapPlans(callback) to whichever thread runs this task; a null owner
 * fails there, not here.
 */
public final class OwnerCloseTask implements Runnable {

    public final ApiClient2 owner;

    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2 loader = owner;
        ResponseListener cb = callback;
        loader.fetchMapPlans(cb);
    }

    public OwnerCloseTask(ApiClient2 owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }
}
