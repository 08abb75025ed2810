package app.sync;

import app.auth.ResponseListener;

/* Runs fetchTerms again on the SyncHelper that owns the callback. */
public final class TermsTask implements Runnable {
    public final SyncHelper.TermsCallback owner;
    public final ResponseListener callback;

    @Override
    public final void run() {
        SyncHelper.TermsCallback owner = this.owner;
        ResponseListener callback = this.callback;
        // this$0 is the enclosing SyncHelper. The repeated fetch reports to the original listener.
        owner.this$0.fetchTerms(callback);
    }

    public TermsTask(SyncHelper.TermsCallback owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }
}
