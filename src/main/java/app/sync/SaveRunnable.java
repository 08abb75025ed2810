package app.sync;

import java.io.File;

import app.auth.ResponseListener;

/**
 * Defers uploadPhoto on the owner, passing the captured index, file, name, label,
 * count and request in that order.
 */
public final class SaveRunnable implements Runnable {

    public final AdminRequests owner;
    public final int index;
    public final File file;
    public final String name;
    public final String label;
    public final int count;
    public final ResponseListener request;

    @Override
    public final void run() {
        this.owner.uploadPhoto(this.index, this.file, this.name, this.label, this.count, this.request);
    }

    public SaveRunnable(AdminRequests owner, int index, File file, String name, String label, int count, ResponseListener request) {
        this.owner = owner;
        this.index = index;
        this.file = file;
        this.name = name;
        this.label = label;
        this.count = count;
        this.request = request;
    }
}
