package app.sync;

import app.auth.ResponseListener;

/**
 * Defers owner.outer.filter(callback); a null owner surfaces only when run is called.
 */
public final class OwnerFilterTask implements Runnable {

    public final FilterHost owner;

    public final ResponseListener callback;

    @Override
    public final void run() {
        FilterHost loader = owner;
        ResponseListener cb = callback;
        loader.outer.filter(cb);
    }

    public OwnerFilterTask(FilterHost owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }
}
