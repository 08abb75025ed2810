/*
 * Keeps an ApiClient2, a JSONArray and a listener until some thread runs the task; running it
 * twice makes the call twice with identical references.
 */
package app.sync;

import org.json.JSONArray;
import app.auth.ResponseListener;

/**
 * Defers owner.fetchArticles with the stored array and callback.
 */
public final class OwnerCountTask implements Runnable {

    public final ApiClient2 owner;

    public final JSONArray array;

    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2 loader = owner;
        JSONArray a = array;
        ResponseListener cb = callback;
        loader.fetchArticles(a, cb);
    }

    /**
     * Nothing is validated or copied here, so a null owner throws NullPointerException only when
     * run executes.
     */
    public OwnerCountTask(ApiClient2 owner, JSONArray array, ResponseListener callback) {
        this.owner = owner;
        this.array = array;
        this.callback = callback;
    }
}
