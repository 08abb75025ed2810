package app.sync;

import app.auth.ResponseListener;

// Runs the indexed request through the client that owns the callback.
public final class IndexedRunnable implements Runnable {
    /**
     * Callback of {@link IndexedApiService}
     */
    public final IndexedApiService.IndexedRequestCallback owner;
    public final int index;
    public final ResponseListener request;

    public IndexedRunnable(IndexedApiService.IndexedRequestCallback owner, int index, ResponseListener request) {
        this.owner = owner;
        this.index = index;
        this.request = request;
    }

    @Override
    public final void run() {
        // Keeps the index and listener so the same request can be repeated later through the
        // owner's outer client.
        this.owner.outer.request(this.index, this.request);
    }
}
