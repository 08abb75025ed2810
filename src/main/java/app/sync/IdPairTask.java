package app.sync;

import app.auth.ResponseListener;

/* Runs sendValue again on the SyncHelper that owns the callback. */
public final class IdPairTask implements Runnable {
    public final SyncHelper.ValueCallback owner;
    public final int first;
    public final int second;
    public final ResponseListener callback;

    @Override
    public final void run() {
        SyncHelper.ValueCallback owner = this.owner;
        int first = this.first;
        int second = this.second;
        ResponseListener callback = this.callback;
        // first and second are both ints. Their order must match sendValue's parameters, since a
        // swap still compiles.
        owner.this$0.sendValue(first, second, callback);
    }

    public IdPairTask(SyncHelper.ValueCallback owner, int first, int second, ResponseListener callback) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.callback = callback;
    }
}
