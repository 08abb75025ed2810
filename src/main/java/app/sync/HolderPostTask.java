package app.sync;

import app.auth.ResponseListener;

/**
 * Defers holder.owner.enqueue(callback); holder.owner is read at run time, not at construction.
 */
public final class HolderPostTask implements Runnable {

    public final ApiCallback holder;

    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiCallback server = holder;
        ResponseListener cb = callback;
        server.owner.enqueue(cb);
    }

    public HolderPostTask(ApiCallback holder, ResponseListener callback) {
        this.holder = holder;
        this.callback = callback;
    }
}
