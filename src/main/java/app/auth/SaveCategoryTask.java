/*
 * Deferred call: the three strings and the listener given to the constructor reach the owner's
 * changeCredentials in the same order when run executes.
 */
package app.auth;

public final class SaveCategoryTask implements Runnable {

	public final UserService owner;
	public final String arg1;
	public final String arg2;
	public final String arg3;
	public final ResponseListener listener;

	public SaveCategoryTask(UserService owner, String arg1, String arg2, String arg3, ResponseListener listener) {
		this.owner = owner;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		this.listener = listener;
	}

	@Override
	public final void run() {
		owner.changeCredentials(arg1, arg2, arg3, listener);
	}
}
