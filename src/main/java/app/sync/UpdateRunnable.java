/*
 * Captures an ApiClient2, two ints and a listener, so that run() can repeat the
 * registerForAgendaItem call with the same values.
 */
package app.sync;

import app.auth.ResponseListener;

/**
 * Runnable that replays owner.registerForAgendaItem(index, position, callback) using the values
 * captured when it was built.
 */
public final class UpdateRunnable implements Runnable {
    public final ApiClient2 owner;
    public final int index;
    public final int position;
    public final ResponseListener callback;

    /**
     * The arguments are stored without checks. A null owner only fails when run() is called, not
     * when the object is built.
     */
    public UpdateRunnable(ApiClient2 owner, int index, int position, ResponseListener callback) {
        this.owner = owner;
        this.index = index;
        this.position = position;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApiClient2 owner = this.owner;
        int index = this.index;
        int position = this.position;
        ResponseListener callback = this.callback;
        // The arguments are passed in constructor order, index then position, so swapping them at
        // construction swaps them in the call.
        owner.registerForAgendaItem(index, position, callback);
    }
}
