/*
 * Holds a title, a link and a listener for ApiClient2, and replays sendFeedback with them when
 * run.
 */
package app.sync;

import app.auth.ResponseListener;

/* Runs sendFeedback again on the ApiClient2 that owns the callback. */
public final class TitleLinkTask implements Runnable {
    public final ApiClient2 owner;
    public final String title;
    public final String link;
    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2 owner = this.owner;
        String title = this.title;
        String link = this.link;
        ResponseListener callback = this.callback;
        // title is passed before link, in the same order the constructor takes them, so the two
        // strings must not be swapped.
        owner.sendFeedback(title, link, callback);
    }

    public TitleLinkTask(ApiClient2 owner, String title, String link, ResponseListener callback) {
        this.owner = owner;
        this.title = title;
        this.link = link;
        this.callback = callback;
    }
}
