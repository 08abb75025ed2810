package app.sync;

import app.auth.ResponseListener;

import org.json.JSONArray;

/**
 * Runs {@code fetchHotels} on the owner's {@link ApiClient2} with the given array and listener.
 */
public final class ArrayCallbackTask implements Runnable {
    public ArrayCallbackTask(ApiClient2 owner, JSONArray array, ResponseListener callback) {
        this.owner = owner;
        // The array is kept as passed, not copied, so changes made to it before run() reach
        // fetchHotels.
        this.array = array;
        this.callback = callback;
    }

    public final ApiClient2 owner;
    public final JSONArray              array;
    public final ResponseListener       callback;

    @Override
    public final void run() {
        owner.fetchHotels(array, callback);
    }
}
