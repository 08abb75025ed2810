package app.sync;

import app.auth.ResponseListener;

/**
 * Defers owner.getArticles(callback) to whichever thread runs this task; the callback is passed as
 * given.
 */
public final class OwnerQueryTask implements Runnable {

    public final AdminRequests owner;

    public final ResponseListener callback;

    @Override
    public final void run() {
        AdminRequests loader = owner;
        ResponseListener cb = callback;
        loader.getArticles(cb);
    }

    public OwnerQueryTask(AdminRequests owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }
}
