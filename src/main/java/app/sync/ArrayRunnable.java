/*
 * Holds an ApiClient2, a JSONArray and a listener, and calls fetchStreams with them on run; the
 * field refers to the same array object, so changes made to it before run are seen.
 */
package app.sync;

import org.json.JSONArray;

import app.auth.ResponseListener;

public final class ArrayRunnable implements Runnable {

    public final ApiClient2 owner;
    public final JSONArray array;
    public final ResponseListener request;

    @Override
    public final void run() {
        this.owner.fetchStreams(this.array, this.request);
    }

    public ArrayRunnable(ApiClient2 owner, JSONArray array, ResponseListener request) {
        this.owner = owner;
        this.array = array;
        this.request = request;
    }
}
