package app.sync;

import app.auth.ResponseListener;

/**
 * Defers owner.fetchActivities(callback); nothing is checked at construction, so a null owner fails in
 * run.
 */
public final class OwnerSetTask implements Runnable {

    public final ActivityRepository owner;

    public final ResponseListener callback;

    @Override
    public final void run() {
        ActivityRepository loader = owner;
        ResponseListener cb = callback;
        loader.fetchActivities(cb);
    }

    public OwnerSetTask(ActivityRepository owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }
}
