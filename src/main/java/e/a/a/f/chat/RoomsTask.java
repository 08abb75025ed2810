/*
 * Handed to handleError by fetchRooms. The repeated call rebuilds the group id list from the same
 * array and reads all three versions from config again.
 */
package e.a.a.f.chat;

import app.auth.ResponseListener;

import org.json.JSONArray;

// Repeats fetchRooms with the same arguments.
public final class RoomsTask implements Runnable {
    public final ChatRepository repository;
    public final JSONArray groups;
    public final ResponseListener callback;

    public RoomsTask(ChatRepository repository, JSONArray groups, ResponseListener callback) {
        this.repository = repository;
        this.groups = groups;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.repository.fetchRooms(this.groups, this.callback);
    }
}
