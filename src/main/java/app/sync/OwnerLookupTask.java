package app.sync;

/**
 * Defers owner.fetchGroup(name, request); unlike its siblings it carries an ErrorCallback rather
 * than a ResponseListener.
 */
public final class OwnerLookupTask implements Runnable {

    public final ConferenceRepository owner;

    public final String name;

    public final ErrorCallback request;

    @Override
    public final void run() {
        ConferenceRepository loader = owner;
        String s = name;
        ErrorCallback r = request;
        loader.fetchGroup(s, r);
    }

    public OwnerLookupTask(ConferenceRepository owner, String name, ErrorCallback request) {
        this.owner = owner;
        this.name = name;
        this.request = request;
    }
}
