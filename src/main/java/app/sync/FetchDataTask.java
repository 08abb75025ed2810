package app.sync;

import app.auth.ResponseListener;

/**
 * Deferred call that runs owner.outer.fetchData again with the callback captured at construction.
 */
public final class FetchDataTask implements Runnable {
    public final DataFetcher owner;
    public final ResponseListener callback;

    public FetchDataTask(DataFetcher owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DataFetcher owner = this.owner;
        ResponseListener callback = this.callback;
        owner.outer.fetchData(callback);
    }
}
