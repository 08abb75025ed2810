/*
 * Writes a batch of wall messages to the local database and then records a tag through
 * WallRepository.saveConfigEntry, all in one run call. The first list is inserted and then the
 * list in updateItems is deleted, each through a DAO fetched from the repository's database.
 */
package app.store.tasks;

import app.model.Tag;
import app.model.WallMessage;
import app.model.WallMessageDao;
import app.model.WallMessageDaoApi;

import java.util.ArrayList;

public final class ApplyBatchTask implements Runnable {
  public final WallRepository owner;
  public final ArrayList insertItems;
  public final ArrayList updateItems;
  public final Tag callback;

  @Override
  public final void run() {
    WallRepository repository = this.owner;
    ArrayList inserts = this.insertItems;
    ArrayList deletes = this.updateItems;
    Tag tag = this.callback;
    WallMessageDaoApi dao = repository.database.wallMessageDao();
    // toArray with a zero-length WallMessage array returns a new array sized to the list, so an
    // empty list becomes an empty array.
    WallMessage[] insertArray = (WallMessage[]) inserts.toArray(new WallMessage[0]);
    ((WallMessageDao) dao).insert(insertArray);
    dao = repository.database.wallMessageDao();
    WallMessage[] deleteArray = (WallMessage[]) deletes.toArray(new WallMessage[0]);
    ((WallMessageDao) dao).delete(deleteArray);
    // Reached only when both the insert and the delete return without throwing.
    repository.saveConfigEntry(tag);
  }

  public ApplyBatchTask(WallRepository owner, ArrayList insertItems, ArrayList updateItems, Tag callback) {
    super();
    this.owner = owner;
    this.insertItems = insertItems;
    this.updateItems = updateItems;
    this.callback = callback;
  }
}
