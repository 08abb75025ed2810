package app.sync;

import app.auth.ResponseListener;

/**
 * Defers owner.fetchPhotos(callback) to whichever thread runs this task; nothing is
 * validated beforehand.
 */
public final class OwnerLoadTask implements Runnable {

    public final ApiClient2 owner;

    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2 loader = owner;
        ResponseListener cb = callback;
        loader.fetchPhotos(cb);
    }

    public OwnerLoadTask(ApiClient2 owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }
}
