/*
 * Runnable that, when executed, reports success to the stored listener with null as the result.
 */
package app.auth;

public final class NotifyListenerTask implements Runnable {

	public final ResponseListener listener;

	public NotifyListenerTask(ResponseListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		listener.onSuccess(null);
	}
}
