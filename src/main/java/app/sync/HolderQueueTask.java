package app.sync;

import okhttp3.Call;

/**
 * Repeats the failed request: a copy of the same call is enqueued with the same callback, which
 * still holds the listener.
 */
public final class HolderQueueTask implements Runnable {

    public final ResponseCallback holder;

    public final Call call;

    @Override
    public final void run() {
        ResponseCallback server = holder;
        call.clone().enqueue(server);
    }

    public HolderQueueTask(ResponseCallback holder, Call call) {
        this.holder = holder;
        this.call = call;
    }
}
