package app.sync;

/**
 * Defers owner.outer.lookup(name, request); unlike its siblings it carries an ErrorCallback rather
 * than a ResponseListener.
 */
public final class OwnerLookupTask implements Runnable {

    public final LookupHost owner;

    public final String name;

    public final ErrorCallback request;

    @Override
    public final void run() {
        LookupHost loader = owner;
        String s = name;
        ErrorCallback r = request;
        loader.outer.lookup(s, r);
    }

    public OwnerLookupTask(LookupHost owner, String name, ErrorCallback request) {
        this.owner = owner;
        this.name = name;
        this.request = request;
    }
}
