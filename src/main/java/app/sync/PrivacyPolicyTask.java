package app.sync;

import app.auth.ResponseListener;

/* Runs fetchPrivacyPolicy again on the SyncHelper that owns the callback. */
public final class PrivacyPolicyTask implements Runnable {
    public final SyncHelper.PrivacyPolicyCallback owner;
    public final ResponseListener callback;

    @Override
    public final void run() {
        SyncHelper.PrivacyPolicyCallback owner = this.owner;
        ResponseListener callback = this.callback;
        // this$0 is the enclosing SyncHelper. The repeated fetch reports to the original listener.
        owner.this$0.fetchPrivacyPolicy(callback);
    }

    public PrivacyPolicyTask(SyncHelper.PrivacyPolicyCallback owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }
}
