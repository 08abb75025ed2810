/*
 * Runnable that, when executed, calls fetchUser on the stored UserService with the stored
 * listener.
 */
package app.auth;

public final class ReloadCategoriesTask implements Runnable {

	public final UserService owner;
	public final ResponseListener listener;

	public ReloadCategoriesTask(UserService owner, ResponseListener listener) {
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public final void run() {
		owner.fetchUser(listener);
	}
}
