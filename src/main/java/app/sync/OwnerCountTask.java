package app.sync;

import org.json.JSONArray;
import app.auth.ResponseListener;

/**
 * Defers owner.outer.fetchArticles with the stored array and callback.
 */
public final class OwnerCountTask implements Runnable {

    public final ApiClient2.ArticlesLoader owner;

    public final JSONArray array;

    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2.ArticlesLoader loader = owner;
        JSONArray a = array;
        ResponseListener cb = callback;
        loader.outer.fetchArticles(a, cb);
    }

    /**
     * Nothing is copied or checked here; the array stays shared with the caller until run.
     */
    public OwnerCountTask(ApiClient2.ArticlesLoader owner, JSONArray array, ResponseListener callback) {
        this.owner = owner;
        this.array = array;
        this.callback = callback;
    }
}
