/*
 * Stores a wall message and a listener, and on run hands both to WallRepository.deleteEntry;
 * UpdateOperationTask takes the same fields but calls deleteEntryAsAdmin instead.
 */
package app.store.tasks;

import app.auth.ResponseListener;
import app.model.WallMessage;

public final class ItemOperationTask implements Runnable {
  public final WallRepository owner;
  public final WallMessage item;
  public final ResponseListener listener;

  @Override
  public final void run() {
    WallRepository handler = this.owner;
    WallMessage message = this.item;
    ResponseListener responseListener = this.listener;
    // A null message or listener is forwarded without a check.
    handler.deleteEntry(message, responseListener);
  }

  public ItemOperationTask(WallRepository owner, WallMessage item, ResponseListener listener) {
    super();
    this.owner = owner;
    this.item = item;
    this.listener = listener;
  }
}
