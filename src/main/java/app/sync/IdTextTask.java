package app.sync;

import app.auth.ResponseListener;

/* Runs submitAgendaQuestion again on the ApiClient2 that owns the callback. */
public final class IdTextTask implements Runnable {
    public final ApiClient2 owner;
    public final int id;
    public final String text;
    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2 owner = this.owner;
        int id = this.id;
        String text = this.text;
        ResponseListener callback = this.callback;
        // id and text are replayed unchanged to the original
        // listener.
        owner.submitAgendaQuestion(id, text, callback);
    }

    public IdTextTask(ApiClient2 owner, int id, String text, ResponseListener callback) {
        this.owner = owner;
        this.id = id;
        this.text = text;
        this.callback = callback;
    }
}
