package app.sync;

import app.auth.ResponseListener;

// Sends the QR code request through the client that owns the callback.
public final class CallbackRunnable implements Runnable {
    /**
     * Callback of {@link ApiClient2}
     */
    public final ApiClient2 owner;
    public final String itemId;
    public final ResponseListener request;

    public CallbackRunnable(ApiClient2 owner, String itemId, ResponseListener request) {
        this.owner = owner;
        this.itemId = itemId;
        this.request = request;
    }

    @Override
    public final void run() {
        // Keeps the item id and listener so the same QR code request can be sent later, on
        // whatever thread runs it.
        this.owner.sendQrCode(this.itemId, this.request);
    }
}
