package app.sync;

import app.auth.ResponseListener;

/**
 * Runs {@code fetchPartners} on the owner's {@link ApiClient2} with the given listener.
 */
public final class UserCallbackTask implements Runnable {
    public UserCallbackTask(ApiClient2 owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public final ApiClient2 owner;
    public final ResponseListener         callback;

    @Override
    public final void run() {
        // owner.syncHelper is read when run() executes, not when the task is built.
        owner.fetchPartners(callback);
    }
}
