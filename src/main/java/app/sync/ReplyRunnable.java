package app.sync;

import app.auth.ResponseListener;

/**
 * Defers fetchAgendaItemQuestions on the owner, with the captured index and request, until run.
 */
public final class ReplyRunnable implements Runnable {

    public final ApiClient2 owner;
    public final int index;
    public final ResponseListener request;

    @Override
    public final void run() {
        this.owner.fetchAgendaItemQuestions(this.index, this.request);
    }

    public ReplyRunnable(ApiClient2 owner, int index, ResponseListener request) {
        this.owner = owner;
        this.index = index;
        this.request = request;
    }
}
