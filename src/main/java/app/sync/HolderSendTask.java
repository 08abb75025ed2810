/*
 * Defers a static ApiClient2.sendUserAction call to whichever thread runs this Runnable, passing
 * the stored listener.
 */
package app.sync;

import app.auth.ResponseListener;

public final class HolderSendTask implements Runnable {

    public final VotesCallback holder;

    public final ResponseListener callback;

    @Override
    public final void run() {
        VotesCallback server = holder;
        ResponseListener cb = callback;
        // holder.api is read only now, not at construction, so a null holder throws here.
        ApiClient2.sendUserAction(server.api, cb);
    }

    public HolderSendTask(VotesCallback holder, ResponseListener callback) {
        this.holder = holder;
        this.callback = callback;
    }
}
