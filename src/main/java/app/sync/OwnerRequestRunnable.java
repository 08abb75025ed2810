package app.sync;

import app.auth.ResponseListener;

// Sends the user action through the API client of the callback.
public final class OwnerRequestRunnable implements Runnable {

    /**
     * outer object - UserCallback
     */
    public final UserCallback owner;
    /**
     * ResponseListener
     */
    public final ResponseListener request;

    public OwnerRequestRunnable(UserCallback owner, ResponseListener request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void run() {
        UserCallback owner = this.owner;
        ResponseListener request = this.request;
        // Uses the static sendUserAction with the callback's api, so each run sends the action
        // again with this listener.
        ApiClient2.sendUserAction(owner.api, request);
    }

}
