package app.sync;

import app.auth.ResponseListener;

/**
 * Defers load on the callback's outer object with the captured request until run.
 */
public final class LoadRunnable implements Runnable {

    public final DataApi.LoadCallback owner;
    public final ResponseListener request;

    @Override
    public final void run() {
        this.owner.outer.load(this.request);
    }

    public LoadRunnable(DataApi.LoadCallback owner, ResponseListener request) {
        this.owner = owner;
        this.request = request;
    }
}
