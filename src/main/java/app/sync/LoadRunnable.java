package app.sync;

import app.auth.ResponseListener;

/**
 * Defers getUserGroups on the owner with the captured request until run.
 */
public final class LoadRunnable implements Runnable {

    public final AdminRequests owner;
    public final ResponseListener request;

    @Override
    public final void run() {
        this.owner.getUserGroups(this.request);
    }

    public LoadRunnable(AdminRequests owner, ResponseListener request) {
        this.owner = owner;
        this.request = request;
    }
}
