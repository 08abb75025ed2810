/*
 * Carries an int id, a string and a listener to WallRepository.postComment, which run calls with
 * the id first and the string second.
 */
package app.store.tasks;

import app.auth.ResponseListener;

public final class KeyedOperationTask implements Runnable {
  public final WallRepository owner;
  public final int id;
  public final String key;
  public final ResponseListener listener;

  @Override
  public final void run() {
    WallRepository handler = this.owner;
    int entryId = this.id;
    String text = this.key;
    ResponseListener responseListener = this.listener;
    // The string stored in the field named key is the second argument here; this class never uses
    // it as a lookup key.
    handler.postComment(entryId, text, responseListener);
  }

  public KeyedOperationTask(WallRepository owner, int id, String key, ResponseListener listener) {
    super();
    this.owner = owner;
    this.id = id;
    this.key = key;
    this.listener = listener;
  }
}
