package app.sync;

import app.auth.ResponseListener;

/**
 * Defers holder.owner.enqueue(callback); owner is read from holder when run, not when built.
 */
public final class HolderQueueTask implements Runnable {

    public final ResponseCallback holder;

    public final ResponseListener callback;

    @Override
    public final void run() {
        ResponseCallback server = holder;
        ResponseListener cb = callback;
        server.owner.enqueue(cb);
    }

    public HolderQueueTask(ResponseCallback holder, ResponseListener callback) {
        this.holder = holder;
        this.callback = callback;
    }
}
