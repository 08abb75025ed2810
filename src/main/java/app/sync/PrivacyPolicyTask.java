package app.sync;

import app.auth.ResponseListener;

/* Runs fetchPrivacyPolicy again on the ApiClient2 that owns the callback. */
public final class PrivacyPolicyTask implements Runnable {
    public final ApiClient2 owner;
    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2 owner = this.owner;
        ResponseListener callback = this.callback;
        // The repeated fetch reports to the original listener.
        owner.fetchPrivacyPolicy(callback);
    }

    public PrivacyPolicyTask(ApiClient2 owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }
}
