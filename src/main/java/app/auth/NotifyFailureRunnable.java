/*
 * Reports a failed refresh request to the ChainedCallback's listener. The callback must be a
 * ChainedCallback or the cast throws ClassCastException. onError is posted to mainHandler2 again
 * rather than called directly, so the listener runs in a later main-looper message.
 */
package app.auth;

import android.os.Handler;

import app.sync.ApiClient.ApiResponse;

public final class NotifyFailureRunnable implements Runnable {
    public final Callback callback;
    public final ApiResponse response;

    public NotifyFailureRunnable(Callback callback, ApiResponse apiResponse) {
        this.callback = callback;
        this.response = apiResponse;
    }

    @Override
    public void run() {
        ApiResponse response = this.response;
        ChainedCallback chainedCallback = (ChainedCallback) this.callback;
        Handler handler = chainedCallback.service.mainHandler2;
        ResponseListener listener = chainedCallback.listener;
        handler.post(() -> listener.onError(response));
    }
}
