package app.sync;

import app.auth.ResponseListener;

// Requests the participants through the API client of the callback.
public final class OwnerRequestTask implements Runnable {

    public final ParticipantsCallback owner;
    /**
     * Callback
     */
    public final ResponseListener request;

    public OwnerRequestTask(ParticipantsCallback owner, ResponseListener request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {

        // Each run issues a fresh participants request with the same listener.
        this.owner.api.requestParticipants(this.request);

    }
}
