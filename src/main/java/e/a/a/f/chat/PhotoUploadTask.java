/*
 * Handed to handleError by sendPhotoMessage. Only the File reference is kept, so a repeated upload
 * reads the file again and sends it under a new random name, with the chat version read from
 * config again.
 */
package e.a.a.f.chat;

import app.auth.ResponseListener;

import java.io.File;

// Repeats sendPhotoMessage with the same arguments.
public final class PhotoUploadTask implements Runnable {
    public final ChatRepository repository;
    public final File photo;
    public final String message;
    public final int roomId;
    public final int userId;
    public final ResponseListener callback;

    public PhotoUploadTask(ChatRepository repository, File photo, String message, int roomId, int userId, ResponseListener callback) {
        this.repository = repository;
        this.photo = photo;
        this.message = message;
        this.roomId = roomId;
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.repository.sendPhotoMessage(this.photo, this.message, this.roomId, this.userId, this.callback);
    }
}
