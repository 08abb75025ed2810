package app.store.tasks;

import app.auth.ResponseListener;

/**
 * Defers deleteComment. The int id is passed as the comment id, along with the listener fixed at
 * construction.
 */
public final class IdOperationTask implements Runnable {
  public final WallRepository.IdHandler owner;
  public final int id;
  public final ResponseListener listener;

  @Override
  public final void run() {
    WallRepository.IdHandler handler = this.owner;
    int commentId = this.id;
    ResponseListener responseListener = this.listener;
    handler.repository.deleteComment(commentId, responseListener);
  }

  public IdOperationTask(WallRepository.IdHandler owner, int id, ResponseListener listener) {
    super();
    this.owner = owner;
    this.id = id;
    this.listener = listener;
  }
}
