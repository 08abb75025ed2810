/*
 * Callbacks that report the progress and completion of a transfer tied to a Session.
 */
package app.sync;

import app.model.Session;

public interface TransferListener {

	void onProgress(Session model, long storedData, boolean overwrite);

	void onComplete(Session model);
}
