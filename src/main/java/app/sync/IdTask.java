package app.sync;

import app.auth.ResponseListener;

/* Runs voteQuestion again on the ApiClient2 that owns the callback. */
public final class IdTask implements Runnable {
    public final ApiClient2 owner;
    public final int id;
    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2 owner = this.owner;
        int id = this.id;
        ResponseListener callback = this.callback;
        // The same id and listener are reused.
        owner.voteQuestion(id, callback);
    }

    public IdTask(ApiClient2 owner, int id, ResponseListener callback) {
        this.owner = owner;
        this.id = id;
        this.callback = callback;
    }
}
