/*
 * Handed to handleError by sendMessage. The repeated call keeps the text and ids, so -1 still
 * leaves a field out, and it reads the room's chat version from config again.
 */
package e.a.a.f.chat;

import app.auth.ResponseListener;

// Repeats sendMessage with the same arguments.
public final class SendMessageTask implements Runnable {
    public final ChatRepository repository;
    public final int roomId;
    public final String text;
    public final int userId;
    public final ResponseListener callback;

    public SendMessageTask(ChatRepository repository, int roomId, String text, int userId, ResponseListener callback) {
        this.repository = repository;
        this.roomId = roomId;
        this.text = text;
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.repository.sendMessage(this.roomId, this.text, this.userId, this.callback);
    }
}
