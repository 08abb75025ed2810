/*
 * Built by ChatRepository.deleteMessage when the server answers with an error and handed to
 * handleError, so that running it sends the same delete request and reports to the same listener.
 */
package e.a.a.f.chat;

import app.auth.ResponseListener;

// Repeats deleteMessage with the same arguments.
public final class DeleteMessageTask implements Runnable {
    public final ChatRepository repository;
    public final Option message;
    public final ResponseListener callback;

    public DeleteMessageTask(ChatRepository repository, Option message, ResponseListener callback) {
        this.repository = repository;
        this.message = message;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.repository.deleteMessage(this.message, this.callback);
    }
}
