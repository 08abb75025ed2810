package app.sync;

import app.auth.ResponseListener;

/**
 * Defers owner.outer.query(callback) to whichever thread runs this task; the callback is passed as
 * given.
 */
public final class OwnerQueryTask implements Runnable {

    public final QueryHost owner;

    public final ResponseListener callback;

    @Override
    public final void run() {
        QueryHost loader = owner;
        ResponseListener cb = callback;
        loader.outer.query(cb);
    }

    public OwnerQueryTask(QueryHost owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }
}
