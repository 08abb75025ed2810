/*
 * Deferred call: run passes the stored JSON array and listener to the owner's
 * sendGamificationActions on whatever thread executes the task.
 */
package app.auth;

import org.json.JSONArray;

public final class ParseCategoriesTask implements Runnable {

	public final UserService owner;
	public final JSONArray json;
	public final ResponseListener listener;

	public ParseCategoriesTask(UserService owner, JSONArray json, ResponseListener listener) {
		this.owner = owner;
		this.json = json;
		this.listener = listener;
	}

	@Override
	public final void run() {
		owner.sendGamificationActions(json, listener);
	}
}
