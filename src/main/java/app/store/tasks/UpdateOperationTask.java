/*
 * Stores a wall message and a listener and, when run, passes them to
 * WallRepository.deleteEntryAsAdmin; ItemOperationTask holds the same fields but calls
 * deleteEntry.
 */
package app.store.tasks;

import app.auth.ResponseListener;
import app.model.WallMessage;

public final class UpdateOperationTask implements Runnable {
  public final WallRepository owner;
  public final WallMessage item;
  public final ResponseListener listener;

  @Override
  public final void run() {
    WallRepository handler = this.owner;
    WallMessage message = this.item;
    ResponseListener responseListener = this.listener;
    // Nothing here checks the message or listener; both go to the repository as stored.
    handler.deleteEntryAsAdmin(message, responseListener);
  }

  public UpdateOperationTask(WallRepository owner, WallMessage item, ResponseListener listener) {
    super();
    this.owner = owner;
    this.item = item;
    this.listener = listener;
  }
}
