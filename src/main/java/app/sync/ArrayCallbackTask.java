package app.sync;

import app.auth.ResponseListener;

import org.json.JSONArray;

/**
 * Runs {@code fetchHotels} on the owner's {@link SyncHelper} with the given array and listener.
 */
public final class ArrayCallbackTask implements Runnable {
    public ArrayCallbackTask(SyncHelper.HotelsOwner owner, JSONArray array, ResponseListener callback) {
        this.owner = owner;
        // The array is kept as passed, not copied, so changes made to it before run() reach
        // fetchHotels.
        this.array = array;
        this.callback = callback;
    }

    public final SyncHelper.HotelsOwner owner;
    public final JSONArray              array;
    public final ResponseListener       callback;

    @Override
    public final void run() {
        owner.syncHelper.fetchHotels(array, callback);
    }
}
