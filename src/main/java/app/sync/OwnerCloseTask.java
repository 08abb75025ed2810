package app.sync;

import app.auth.ResponseListener;

/**
 * Defers owner.outer.fetchMapPlans(callback) to whichever thread runs this task; a null owner
 * fails there, not here.
 */
public final class OwnerCloseTask implements Runnable {

    public final ApiClient2.MapPlansLoader owner;

    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2.MapPlansLoader loader = owner;
        ResponseListener cb = callback;
        loader.outer.fetchMapPlans(cb);
    }

    public OwnerCloseTask(ApiClient2.MapPlansLoader owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }
}
