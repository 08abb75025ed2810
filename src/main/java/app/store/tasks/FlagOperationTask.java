/*
 * Defers a call to WallRepository.setLiked: the constructor stores a message, a boolean and a
 * listener, and run forwards them unchanged.
 */
package app.store.tasks;

import app.auth.ResponseListener;
import app.model.WallMessage;

public final class FlagOperationTask implements Runnable {
  public final WallRepository owner;
  public final WallMessage item;
  public final boolean flag;
  public final ResponseListener listener;

  @Override
  public final void run() {
    WallRepository handler = this.owner;
    WallMessage message = this.item;
    boolean liked = this.flag;
    ResponseListener responseListener = this.listener;
    // The boolean is passed through as is, so one instance always sends the same value however
    // often it runs.
    handler.setLiked(message, liked, responseListener);
  }

  public FlagOperationTask(WallRepository owner, WallMessage item, boolean flag, ResponseListener listener) {
    super();
    this.owner = owner;
    this.item = item;
    this.flag = flag;
    this.listener = listener;
  }
}
