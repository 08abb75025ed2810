/*
 * Stores five strings and a listener and, when run, hands them all to the owner's updatePushToken.
 */
package app.auth;

public final class SaveProductTask implements Runnable {

	public final UserService owner;
	public final String arg1;
	public final String arg2;
	public final String arg3;
	public final String arg4;
	public final String arg5;
	public final ResponseListener listener;

	public SaveProductTask(UserService owner, String arg1, String arg2, String arg3, String arg4, String arg5, ResponseListener listener) {
		this.owner = owner;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		this.arg4 = arg4;
		this.arg5 = arg5;
		this.listener = listener;
	}

	@Override
	public final void run() {
		// The strings are matched to updatePushToken's parameters by position, so swapping two
		// constructor arguments changes which value each parameter receives.
		owner.updatePushToken(arg1, arg2, arg3, arg4, arg5, listener);
	}
}
