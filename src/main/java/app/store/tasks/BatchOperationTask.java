/*
 * Captures a message, a string, an int and a listener so that a later run call can pass them to
 * WallRepository.reportWallEntry in that same order.
 */
package app.store.tasks;

import app.auth.ResponseListener;
import app.model.WallMessage;

public final class BatchOperationTask implements Runnable {
  public final WallRepository owner;
  public final WallMessage item;
  public final String key;
  public final int id;
  public final ResponseListener listener;

  @Override
  public final void run() {
    WallRepository handler = this.owner;
    WallMessage message = this.item;
    String reason = this.key;
    int reasonId = this.id;
    ResponseListener responseListener = this.listener;
    // The listener is forwarded as given; this task never calls it itself and checks no field for
    // null.
    handler.reportWallEntry(message, reason, reasonId, responseListener);
  }

  public BatchOperationTask(WallRepository owner, WallMessage item, String key, int id, ResponseListener listener) {
    super();
    this.owner = owner;
    this.item = item;
    this.key = key;
    this.id = id;
    this.listener = listener;
  }
}
