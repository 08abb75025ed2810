/*
 * Defers WallRepository.fetchEntry for an int id, holding the listener only through a weak
 * reference.
 */
package app.store.tasks;

import app.auth.ResponseListener;

import java.lang.ref.WeakReference;

public final class PostWeakResultTask implements Runnable {
  public final WallRepository owner;
  public final int id;
  public final WeakReference resultRef;

  @Override
  public final void run() {
    WallRepository handler = this.owner;
    int entryId = this.id;
    WeakReference ref = this.resultRef;
    // If the listener has been garbage collected before run, ref.get returns null and fetchEntry
    // receives null.
    handler.fetchEntry(entryId, (ResponseListener) ref.get());
  }

  public PostWeakResultTask(WallRepository owner, int id, WeakReference resultRef) {
    super();
    this.owner = owner;
    this.id = id;
    this.resultRef = resultRef;
  }
}
