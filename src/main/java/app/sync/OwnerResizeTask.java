package app.sync;

import app.auth.ResponseListener;

/**
 * Captures the arguments for owner.outer.resize and forwards them in constructor order when run.
 */
public final class OwnerResizeTask implements Runnable {

    public final ResizeHost owner;

    public final int width;

    public final int height;

    public final String name;

    public final ResponseListener callback;

    @Override
    public final void run() {
        ResizeHost loader = owner;
        int w = width;
        int h = height;
        String s = name;
        ResponseListener cb = callback;
        // width comes before height; both are int, so swapping them would compile silently.
        loader.outer.resize(w, h, s, cb);
    }

    public OwnerResizeTask(ResizeHost owner, int width, int height, String name,
                    ResponseListener callback) {
        this.owner = owner;
        this.width = width;
        this.height = height;
        this.name = name;
        this.callback = callback;
    }
}
