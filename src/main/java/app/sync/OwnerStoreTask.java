/*
 * Turns an AdminRequests call with a File and five further arguments into a Runnable so it can be
 * handed to a thread or executor; each run makes the call again with the same values.
 */
package app.sync;

import java.io.File;
import app.auth.ResponseListener;

/**
 * Captures the arguments for owner.postArticle and forwards them in constructor order when run.
 */
public final class OwnerStoreTask implements Runnable {

    public final AdminRequests owner;

    public final boolean flag;

    public final File file;

    public final String name;

    public final String label;

    public final int count;

    public final ResponseListener callback;

    @Override
    public final void run() {
        AdminRequests loader = owner;
        boolean on = flag;
        File file = this.file;
        String s1 = name;
        String s2 = label;
        int n = count;
        ResponseListener cb = callback;
        // The File reference is passed exactly as stored and is neither opened nor checked by this
        // task.
        loader.postArticle(on, file, s1, s2, n, cb);
    }

    public OwnerStoreTask(AdminRequests owner, boolean flag, File file, String name, String label,
                   int count, ResponseListener callback) {
        this.owner = owner;
        this.flag = flag;
        this.file = file;
        this.name = name;
        this.label = label;
        this.count = count;
        this.callback = callback;
    }
}
