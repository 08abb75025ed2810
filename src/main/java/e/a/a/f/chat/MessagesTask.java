/*
 * Handed to handleError by fetchMessages. lastMessageId keeps its original value, while the room's
 * chat version is read from config again when run() calls fetchMessages.
 */
package e.a.a.f.chat;

import app.auth.ResponseListener;

// Repeats fetchMessages with the same arguments.
public final class MessagesTask implements Runnable {
    public final ChatRepository repository;
    public final int roomId;
    public final int lastMessageId;
    public final ResponseListener callback;

    public MessagesTask(ChatRepository repository, int roomId, int lastMessageId, ResponseListener callback) {
        this.repository = repository;
        this.roomId = roomId;
        this.lastMessageId = lastMessageId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.repository.fetchMessages(this.roomId, this.lastMessageId, this.callback);
    }
}
