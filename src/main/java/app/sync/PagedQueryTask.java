/*
 * Stores a MeetingRepository, an id, a query string, three ints and a listener, and when run
 * passes them all to inviteToMeeting.
 */
package app.sync;

import app.auth.ResponseListener;

/* Runs queryPage again on the MeetingRepository that owns the callback. */
public final class PagedQueryTask implements Runnable {
    public final MeetingRepository owner;
    public final int id;
    public final String query;
    public final int first;
    public final int second;
    public final int third;
    public final ResponseListener callback;

    @Override
    public final void run() {
        MeetingRepository owner = this.owner;
        int id = this.id;
        String query = this.query;
        int first = this.first;
        int second = this.second;
        int third = this.third;
        ResponseListener callback = this.callback;
        // Arguments go in the order captured: id, query, then first, second and third exactly as
        // given to the constructor, with the same listener, and nothing changes between capture
        // and run.
        owner.inviteToMeeting(id, query, first, second, third, callback);
    }

    public PagedQueryTask(MeetingRepository owner, int id, String query, int first, int second, int third, ResponseListener callback) {
        this.owner = owner;
        this.id = id;
        this.query = query;
        this.first = first;
        this.second = second;
        this.third = third;
        this.callback = callback;
    }
}
