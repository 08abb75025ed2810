/*
 * Holds an ActivityRepository, an index and a listener, and calls registerActivity on that owner
 * with the index and listener each time run is invoked.
 */
package app.sync;

import app.auth.ResponseListener;

public final class ActionRunnable implements Runnable {

    public final ActivityRepository owner;
    public final int index;
    public final ResponseListener request;

    @Override
    public final void run() {
        this.owner.registerActivity(this.index, this.request);
    }

    public ActionRunnable(ActivityRepository owner, int index, ResponseListener request) {
        this.owner = owner;
        this.index = index;
        this.request = request;
    }
}
