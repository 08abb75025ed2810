/*
 * Delays a call to WallRepository.fetchWall with a stored listener until run is invoked.
 */
package app.store.tasks;

import app.auth.ResponseListener;

public final class PostResultTask implements Runnable {
  public final WallRepository owner;
  public final ResponseListener result;

  @Override
  public final void run() {
    WallRepository handler = this.owner;
    ResponseListener listener = this.result;
    // The same listener is passed on every run.
    handler.fetchWall(listener);
  }

  public PostResultTask(WallRepository owner, ResponseListener result) {
    super();
    this.owner = owner;
    this.result = result;
  }
}
