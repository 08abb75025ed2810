package app.sync;

import okhttp3.Call;

/**
 * Repeats the failed request: a copy of the same call is enqueued with the same callback, which
 * still holds the listener.
 */
public final class HolderPostTask implements Runnable {

    public final ApiCallback holder;

    public final Call call;

    @Override
    public final void run() {
        ApiCallback server = holder;
        call.clone().enqueue(server);
    }

    public HolderPostTask(ApiCallback holder, Call call) {
        this.holder = holder;
        this.call = call;
    }
}
