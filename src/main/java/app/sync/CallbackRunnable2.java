package app.sync;

import app.auth.ResponseListener;

/**
 * Runnable that calls owner.outer.dispatch with the index and callback it was constructed with.
 */
public final class CallbackRunnable2 implements Runnable {
    public final CallbackOwner owner;
    public final int index;
    public final ResponseListener callback;

    public CallbackRunnable2(CallbackOwner owner, int index, ResponseListener callback) {
        this.owner = owner;
        this.index = index;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CallbackOwner owner = this.owner;
        int index = this.index;
        ResponseListener callback = this.callback;
        owner.outer.dispatch(index, callback);
    }
}
