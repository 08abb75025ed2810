/*
 * Captures a client, two ids, a content string and a listener, so rateAgendaItem can be called
 * again later with exactly those values.
 */
package app.sync;

import app.auth.ResponseListener;

/* Runs rateAgendaItem again on the ApiClient2 that owns the callback. */
public final class RatingTask implements Runnable {
    public final ApiClient2 owner;
    public final int parentId;
    public final int childId;
    public final String content;
    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2 owner = this.owner;
        int parentId = this.parentId;
        int childId = this.childId;
        String content = this.content;
        ResponseListener callback = this.callback;
        // parentId comes before childId in both the constructor and this call, and that matching
        // order is what makes a repeat target the same item.
        owner.rateAgendaItem(parentId, childId, content, callback);
    }

    public RatingTask(ApiClient2 owner, int parentId, int childId, String content, ResponseListener callback) {
        this.owner = owner;
        this.parentId = parentId;
        this.childId = childId;
        this.content = content;
        this.callback = callback;
    }
}
