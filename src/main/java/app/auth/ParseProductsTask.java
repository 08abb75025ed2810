/*
 * Stores a string and a listener and, when run, forwards both to the owner's forcePasswordChange.
 */
package app.auth;

public final class ParseProductsTask implements Runnable {

	public final UserService owner;
	public final String arg1;
	public final ResponseListener listener;

	public ParseProductsTask(UserService owner, String arg1, ResponseListener listener) {
		this.owner = owner;
		this.arg1 = arg1;
		this.listener = listener;
	}

	@Override
	public final void run() {
		owner.forcePasswordChange(arg1, listener);
	}
}
