/*
 * Shows a toast with the access-denied string resource, using the owner's appContext, on whichever
 * thread runs this Runnable.
 */
package app.auth;

import app.sync.AppUtils;

import pl.mkonferencja.kikeevents.R;

public final class ShowAccessDeniedTask implements Runnable {

	public final UserService owner;

	public ShowAccessDeniedTask(UserService owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// appContext is read when the task runs, not when it is constructed.
		AppUtils.showToast(owner.appContext, owner.appContext.getString(R.string.error_access_denied));
	}
}
