package app.sync;

import app.auth.ResponseListener;

/**
 * Defers owner.outer.fetchPhotos(callback) to whichever thread runs this task; nothing is
 * validated beforehand.
 */
public final class OwnerLoadTask implements Runnable {

    public final ApiClient2.PhotosLoader owner;

    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2.PhotosLoader loader = owner;
        ResponseListener cb = callback;
        loader.outer.fetchPhotos(cb);
    }

    public OwnerLoadTask(ApiClient2.PhotosLoader owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }
}
