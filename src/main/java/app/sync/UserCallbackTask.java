package app.sync;

import app.auth.ResponseListener;

/**
 * Runs {@code fetchPartners} on the owner's {@link SyncHelper} with the given listener.
 */
public final class UserCallbackTask implements Runnable {
    public UserCallbackTask(SyncHelper.PartnersOwner owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public final SyncHelper.PartnersOwner owner;
    public final ResponseListener         callback;

    @Override
    public final void run() {
        // owner.syncHelper is read when run() executes, not when the task is built.
        owner.syncHelper.fetchPartners(callback);
    }
}
