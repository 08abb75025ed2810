package app.store.tasks;

import app.auth.ResponseListener;

import java.lang.ref.WeakReference;

public final class PostWeakResultTask implements Runnable {
  public final WallRepository.WeakHandler owner;
  public final int id;
  public final WeakReference resultRef;

  @Override
  public final void run() {
    WallRepository.WeakHandler handler = this.owner;
    int entryId = this.id;
    WeakReference ref = this.resultRef;
    // The weak referent may already be cleared by the time this runs, so fetchEntry can receive a
    // null listener.
    handler.repository.fetchEntry(entryId, (ResponseListener) ref.get());
  }

  public PostWeakResultTask(WallRepository.WeakHandler owner, int id, WeakReference resultRef) {
    super();
    this.owner = owner;
    this.id = id;
    this.resultRef = resultRef;
  }
}
