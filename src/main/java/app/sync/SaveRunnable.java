package app.sync;

import java.io.File;

import app.auth.ResponseListener;

/**
 * Defers saveFile on the callback's outer object, passing the captured index, file, name, label,
 * count and request in that order.
 */
public final class SaveRunnable implements Runnable {

    public final FileApi.SaveCallback owner;
    public final int index;
    public final File file;
    public final String name;
    public final String label;
    public final int count;
    public final ResponseListener request;

    @Override
    public final void run() {
        this.owner.outer.saveFile(this.index, this.file, this.name, this.label, this.count, this.request);
    }

    public SaveRunnable(FileApi.SaveCallback owner, int index, File file, String name, String label, int count, ResponseListener request) {
        this.owner = owner;
        this.index = index;
        this.file = file;
        this.name = name;
        this.label = label;
        this.count = count;
        this.request = request;
    }
}
