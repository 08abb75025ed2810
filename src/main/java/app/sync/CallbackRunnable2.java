/*
 * Holds a MeetingRepository, an int and a listener in final fields, so that a later run() repeats
 * the sendBusinessCard call with exactly those values.
 */
package app.sync;

import app.auth.ResponseListener;

/**
 * Runnable that calls owner.sendBusinessCard with the index and callback it was constructed with.
 */
public final class CallbackRunnable2 implements Runnable {
    /**
     * All three fields are public and final, so they are fixed at construction and readable by
     * other code.
     */
    public final MeetingRepository owner;
    public final int index;
    public final ResponseListener callback;

    public CallbackRunnable2(MeetingRepository owner, int index, ResponseListener callback) {
        this.owner = owner;
        this.index = index;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MeetingRepository owner = this.owner;
        int index = this.index;
        ResponseListener callback = this.callback;
        owner.sendBusinessCard(index, callback);
    }
}
