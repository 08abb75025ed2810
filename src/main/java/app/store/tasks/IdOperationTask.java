/*
 * Wraps an int id and a listener so that running the task calls WallRepository.deleteComment with
 * them.
 */
package app.store.tasks;

import app.auth.ResponseListener;

public final class IdOperationTask implements Runnable {
  public final WallRepository owner;
  public final int id;
  public final ResponseListener listener;

  @Override
  public final void run() {
    WallRepository handler = this.owner;
    int commentId = this.id;
    ResponseListener responseListener = this.listener;
    // No id check happens here; zero or negative ids go to the repository as given.
    handler.deleteComment(commentId, responseListener);
  }

  public IdOperationTask(WallRepository owner, int id, ResponseListener listener) {
    super();
    this.owner = owner;
    this.id = id;
    this.listener = listener;
  }
}
