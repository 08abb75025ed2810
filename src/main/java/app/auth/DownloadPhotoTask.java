/*
 * Defers a call to UserService.updateProfile: the constructor stores the service, listener,
 * profile, photo file and two flags, and run passes them unchanged, in that order, to the owner.
 */
package app.auth;

import app.model.UserProfile;

import java.io.File;

public final class DownloadPhotoTask implements Runnable {

	public final UserService owner;
	public final ResponseListener listener;
	public final UserProfile profile;
	public final File photo;
	public final boolean arg1;
	public final boolean arg2;

	public DownloadPhotoTask(UserService owner, ResponseListener listener, UserProfile profile, File photo, boolean arg1, boolean arg2) {
		this.owner = owner;
		this.listener = listener;
		this.profile = profile;
		this.photo = photo;
		this.arg1 = arg1;
		this.arg2 = arg2;
	}

	@Override
	public final void run() {
		// The profile and file are held by reference, so changes made to them before the task runs
		// are what updateProfile sees.
		owner.updateProfile(listener, profile, photo, arg1, arg2);
	}
}
