package app.sync;

import app.auth.ResponseListener;

/* Runs sendText again on the SyncHelper that owns the callback. */
public final class IdTextTask implements Runnable {
    public final SyncHelper.TextCallback owner;
    public final int id;
    public final String text;
    public final ResponseListener callback;

    @Override
    public final void run() {
        SyncHelper.TextCallback owner = this.owner;
        int id = this.id;
        String text = this.text;
        ResponseListener callback = this.callback;
        // this$0 is the enclosing SyncHelper. id and text are replayed unchanged to the original
        // listener.
        owner.this$0.sendText(id, text, callback);
    }

    public IdTextTask(SyncHelper.TextCallback owner, int id, String text, ResponseListener callback) {
        this.owner = owner;
        this.id = id;
        this.text = text;
        this.callback = callback;
    }
}
