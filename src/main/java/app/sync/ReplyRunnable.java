package app.sync;

import app.auth.ResponseListener;

/**
 * Defers sendReply on the callback's outer object, with the captured index and request, until run.
 */
public final class ReplyRunnable implements Runnable {

    public final ReplyApi.ReplyCallback owner;
    public final int index;
    public final ResponseListener request;

    @Override
    public final void run() {
        this.owner.outer.sendReply(this.index, this.request);
    }

    public ReplyRunnable(ReplyApi.ReplyCallback owner, int index, ResponseListener request) {
        this.owner = owner;
        this.index = index;
        this.request = request;
    }
}
