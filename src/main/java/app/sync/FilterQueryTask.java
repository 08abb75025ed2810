package app.sync;

import app.auth.ResponseListener;

/* Runs queryFiltered again on the MeetingRepository that owns the callback. */
public final class FilterQueryTask implements Runnable {
    public final MeetingRepository owner;
    public final int id;
    public final String query;
    public final int from;
    public final int to;
    public final int page;
    public final int pageSize;
    public final ResponseListener callback;

    @Override
    public final void run() {
        MeetingRepository owner = this.owner;
        int id = this.id;
        String query = this.query;
        int from = this.from;
        int to = this.to;
        int page = this.page;
        int pageSize = this.pageSize;
        ResponseListener callback = this.callback;
        // from, to, page and pageSize are all ints passed by position. Keep this order matched to
        // queryFiltered's parameters.
        owner.updateMeeting(id, query, from, to, page, pageSize, callback);
    }

    public FilterQueryTask(MeetingRepository owner, int id, String query, int from, int to, int page, int pageSize, ResponseListener callback) {
        this.owner = owner;
        this.id = id;
        this.query = query;
        this.from = from;
        this.to = to;
        this.page = page;
        this.pageSize = pageSize;
        this.callback = callback;
    }
}
