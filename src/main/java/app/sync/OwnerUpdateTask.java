/*
 * Packages an AdminRequests call, two strings, a flag, an int and two JSONArray references, with a
 * listener, as a Runnable for another thread or executor; each run repeats the same call.
 */
package app.sync;

import org.json.JSONArray;
import app.auth.ResponseListener;

/**
 * Carries the seven arguments of owner.sendNotification and forwards them unchanged, in constructor
 * order.
 */
public final class OwnerUpdateTask implements Runnable {

    public final AdminRequests owner;

    public final String name;

    public final String value;

    public final boolean flag;

    public final int index;

    public final JSONArray first;

    public final JSONArray second;

    public final ResponseListener callback;

    @Override
    public final void run() {
        AdminRequests loader = owner;
        String s1 = name;
        String s2 = value;
        boolean on = flag;
        int idx = index;
        JSONArray a1 = first;
        JSONArray a2 = second;
        ResponseListener cb = callback;
        // The two arrays are the same objects given to the constructor, so changes made to them
        // before run reach the call, and a null owner throws here.
        loader.sendNotification(s1, s2, on, idx, a1, a2, cb);
    }

    public OwnerUpdateTask(AdminRequests owner, String name, String value, boolean flag, int index,
                    JSONArray first, JSONArray second, ResponseListener callback) {
        this.owner = owner;
        this.name = name;
        this.value = value;
        this.flag = flag;
        this.index = index;
        this.first = first;
        this.second = second;
        this.callback = callback;
    }
}
