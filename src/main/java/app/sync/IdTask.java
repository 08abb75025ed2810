package app.sync;

import app.auth.ResponseListener;

/* Runs sendItem again on the SyncHelper that owns the callback. */
public final class IdTask implements Runnable {
    public final SyncHelper.ItemCallback owner;
    public final int id;
    public final ResponseListener callback;

    @Override
    public final void run() {
        SyncHelper.ItemCallback owner = this.owner;
        int id = this.id;
        ResponseListener callback = this.callback;
        // this$0 is the enclosing SyncHelper. The same id and listener are reused.
        owner.this$0.sendItem(id, callback);
    }

    public IdTask(SyncHelper.ItemCallback owner, int id, ResponseListener callback) {
        this.owner = owner;
        this.id = id;
        this.callback = callback;
    }
}
