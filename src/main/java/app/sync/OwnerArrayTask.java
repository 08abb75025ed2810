/*
 * A Runnable that replays one ApiClient2 call on whichever thread or executor runs it; each run
 * repeats the call with the same three references.
 */
package app.sync;

import org.json.JSONArray;
import app.auth.ResponseListener;

/**
 * Defers owner.fetchContacts with the stored array and callback.
 */
public final class OwnerArrayTask implements Runnable {

    public final ApiClient2 owner;

    public final JSONArray array;

    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2 loader = owner;
        JSONArray a = array;
        ResponseListener cb = callback;
        loader.fetchContacts(a, cb);
    }

    /**
     * No argument is checked or copied, so a null owner throws NullPointerException only when run
     * is called.
     */
    public OwnerArrayTask(ApiClient2 owner, JSONArray array, ResponseListener callback) {
        this.owner = owner;
        this.array = array;
        this.callback = callback;
    }
}
