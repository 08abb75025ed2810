/*
 * Replaces stored wall comments: the first list is inserted and the second list deleted, each in
 * its own database transaction, and then WallRepository.saveConfigEntry records the tag. Unlike
 * ApplyBatchTask, it drives the comment DAO's adapters and transaction calls directly instead of
 * calling DAO insert and delete methods.
 */
package app.store.tasks;

import app.model.Tag;
import app.model.WallMessageComment;
import app.model.WallMessageCommentDao;
import app.model.WallMessageCommentDaoApi;

import java.util.ArrayList;

public final class ReplaceBatchTask implements Runnable {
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
    WallMessageCommentDaoApi insertDaoApi = repository.database.wallMessageCommentDao();
    WallMessageComment[] insertArray = (WallMessageComment[]) inserts.toArray(new WallMessageComment[0]);
    WallMessageCommentDao insertDao = (WallMessageCommentDao) insertDaoApi;
    // insert the comments inside a database transaction
    insertDao.database.assertNotSuspendingTransaction();
    insertDao.database.beginTransaction();
    try {
      insertDao.insertionAdapter.insert(insertArray);
      // Marks the transaction for commit only after the insert returns; if the insert throws, this
      // is skipped and endTransaction in the finally block rolls the inserts back.
      insertDao.database.setTransactionSuccessful();
    } finally {
      insertDao.database.endTransaction();
    }
    // The deletes run in a second transaction, so a failure here leaves the already committed
    // inserts in place.
    WallMessageCommentDaoApi deleteDaoApi = repository.database.wallMessageCommentDao();
    WallMessageComment[] deleteArray = (WallMessageComment[]) deletes.toArray(new WallMessageComment[0]);
    WallMessageCommentDao deleteDao = (WallMessageCommentDao) deleteDaoApi;
    // delete the comments inside a database transaction
    deleteDao.database.assertNotSuspendingTransaction();
    deleteDao.database.beginTransaction();
    try {
      deleteDao.deletionAdapter.handleMultiple(deleteArray);
      deleteDao.database.setTransactionSuccessful();
    } finally {
      deleteDao.database.endTransaction();
    }
    // Runs only if neither transaction threw, since an exception from either leaves run before
    // this line.
    repository.saveConfigEntry(tag);
  }

  public ReplaceBatchTask(WallRepository owner, ArrayList insertItems, ArrayList updateItems, Tag callback) {
    super();
    this.owner = owner;
    this.insertItems = insertItems;
    this.updateItems = updateItems;
    this.callback = callback;
  }
}
