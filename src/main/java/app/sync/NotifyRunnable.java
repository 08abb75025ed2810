package app.sync;

import app.auth.ResponseListener;

/**
 * Runnable that calls owner.outer.notifyItem with the index and callback fixed when it was
 * constructed.
 */
public final class NotifyRunnable implements Runnable {
    public final NotifyOwner owner;
    public final int index;
    public final ResponseListener callback;

    public NotifyRunnable(NotifyOwner owner, int index, ResponseListener callback) {
        this.owner = owner;
        this.index = index;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NotifyOwner owner = this.owner;
        int index = this.index;
        ResponseListener callback = this.callback;
        owner.outer.notifyItem(index, callback);
    }
}
