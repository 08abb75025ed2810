/*
 * Supplies the concrete Room database behind WallDatabase for two tables, WallMessage and
 * WallMessageComment, at schema version 3. createOpenHelper gives Room a delegate that creates,
 * drops and validates those tables. That delegate also stores the open database before
 * invalidation tracking starts, and the tracker watches the same two table names. Each DAO
 * accessor builds its DAO at most once under a lock on this instance and caches it in a volatile
 * field. clearAllTables empties both tables in one transaction, then checkpoints and vacuums the
 * file.
 */
package pl.elnobex.mkonferencja.manager.wall;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;


import app.model.WallMessageCommentDao;
import app.model.WallMessageCommentDaoApi;
import app.model.WallMessageDao;
import app.model.WallMessageDaoApi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class WallDatabase_Impl extends WallDatabase {
  /**
   * Cached WallMessageDao returned by wallMessageDao(). It is volatile so that the unlocked null
   * check in that method sees an instance fully published by another thread.
   */
  public volatile WallMessageDaoApi commentDao;

  /**
   * Cached WallMessageCommentDao returned by wallMessageCommentDao(), read without the lock under
   * the same volatile rule.
   */
  public volatile WallMessageCommentDaoApi wallDao;

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no shadow tables and no views. Only the two listed
    // table names are tracked, and they must match the names created in createAllTables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "WallMessage","WallMessageComment");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration _configuration) {
    // Delegate(3) sets schema version 3. The first hash passed after the delegate equals the one
    // createAllTables writes into room_master_table, and Room compares the two on open to detect a
    // schema that differs from this code.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(_configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // Only text, photo, video and usersLiked may be null; every other column is NOT NULL, and
        // onValidateSchema expects exactly that.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WallMessage` (`id` INTEGER NOT NULL, `text` TEXT, `photo` TEXT, `video` TEXT, `createdBy` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `likesCount` INTEGER NOT NULL, `commentsCount` INTEGER NOT NULL, `liked` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `usersLiked` TEXT, PRIMARY KEY(`id`))");
        // With a composite key, the same comment id may appear under different wallId values, but
        // a repeated (id, wallId) pair conflicts.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WallMessageComment` (`id` INTEGER NOT NULL, `wallId` INTEGER NOT NULL, `text` TEXT, `createdBy` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`, `wallId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row at the fixed id, so running creation again
        // overwrites the stored hash instead of adding rows.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '72d132aa86ee1b28fe4e346a1aa53427')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `WallMessage`");
        _db.execSQL("DROP TABLE IF EXISTS `WallMessageComment`");
        // Each registered callback is only checked for null here. A null entry throws
        // NullPointerException, and no callback method is invoked.
        if (WallDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = WallDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            Objects.requireNonNull(WallDatabase_Impl.this.mCallbacks.get(_i));
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase _db) {
        // Nothing runs on creation except the same null check as in dropAllTables.
        if (WallDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = WallDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            Objects.requireNonNull(WallDatabase_Impl.this.mCallbacks.get(_i));
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        // mDatabase is assigned before internalInitInvalidationTracker(_db) is called; keep this order.
        WallDatabase_Impl.this.mDatabase = _db;
        WallDatabase_Impl.this.internalInitInvalidationTracker(_db);
        // Callbacks get the same null check, and only after tracking has started.
        if (WallDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = WallDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            Objects.requireNonNull(WallDatabase_Impl.this.mCallbacks.get(_i));
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase _db) {
        // Runs before any migration step, through Room's helper for full-text-search sync
        // triggers.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
        // Builds the expected WallMessage layout column by column. The Column arguments are name,
        // type affinity, not-null flag, primary-key position (0 when not in the key), default
        // value and creation source. Here id is key position 1, matching PRIMARY KEY(id).
        final HashMap<String, TableInfo.Column> _columnsWallMessage = new HashMap<String, TableInfo.Column>(11);
        _columnsWallMessage.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsWallMessage.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, 1));
        _columnsWallMessage.put("photo", new TableInfo.Column("photo", "TEXT", false, 0, null, 1));
        _columnsWallMessage.put("video", new TableInfo.Column("video", "TEXT", false, 0, null, 1));
        _columnsWallMessage.put("createdBy", new TableInfo.Column("createdBy", "INTEGER", true, 0, null, 1));
        _columnsWallMessage.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
        _columnsWallMessage.put("likesCount", new TableInfo.Column("likesCount", "INTEGER", true, 0, null, 1));
        _columnsWallMessage.put("commentsCount", new TableInfo.Column("commentsCount", "INTEGER", true, 0, null, 1));
        _columnsWallMessage.put("liked", new TableInfo.Column("liked", "INTEGER", true, 0, null, 1));
        _columnsWallMessage.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
        _columnsWallMessage.put("usersLiked", new TableInfo.Column("usersLiked", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWallMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWallMessage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWallMessage = new TableInfo("WallMessage", _columnsWallMessage, _foreignKeysWallMessage, _indicesWallMessage);
        // Reads the actual layout from the open database; the equals check below fails on any
        // difference from the expected columns.
        final TableInfo _existingWallMessage = TableInfo.read(_db, "WallMessage");
        // The first mismatch returns at once, so WallMessageComment is checked only after
        // WallMessage matches. The message shows both the expected and the found layout.
        if (! _infoWallMessage.equals(_existingWallMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "WallMessage(pl.elnobex.mkonferencja.model.WallMessage).\n"
                  + " Expected:\n" + _infoWallMessage + "\n"
                  + " Found:\n" + _existingWallMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsWallMessageComment = new HashMap<String, TableInfo.Column>(5);
        _columnsWallMessageComment.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        // wallId is key position 2 and id is position 1, matching the order in PRIMARY KEY(id,
        // wallId). Swapping them would fail validation against the tables created above.
        _columnsWallMessageComment.put("wallId", new TableInfo.Column("wallId", "INTEGER", true, 2, null, 1));
        _columnsWallMessageComment.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, 1));
        _columnsWallMessageComment.put("createdBy", new TableInfo.Column("createdBy", "INTEGER", true, 0, null, 1));
        _columnsWallMessageComment.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWallMessageComment = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWallMessageComment = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWallMessageComment = new TableInfo("WallMessageComment", _columnsWallMessageComment, _foreignKeysWallMessageComment, _indicesWallMessageComment);
        final TableInfo _existingWallMessageComment = TableInfo.read(_db, "WallMessageComment");
        if (! _infoWallMessageComment.equals(_existingWallMessageComment)) {
          return new RoomOpenHelper.ValidationResult(false, "WallMessageComment(pl.elnobex.mkonferencja.model.WallMessageComment).\n"
                  + " Expected:\n" + _infoWallMessageComment + "\n"
                  + " Found:\n" + _existingWallMessageComment);
        }
        // Both tables matched, so the result is valid and carries no message.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase _db) {
      }
    }, "72d132aa86ee1b28fe4e346a1aa53427", "a192aef2386331cd070c12bf961a6a1b");
    final Context _context = _configuration.context;
    final String _name = _configuration.name;
    // Checked after the callback is built but before any helper exists; a null context stops
    // creation with IllegalArgumentException.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).build();
    // The factory from the configuration builds the helper, and the delegate callbacks above run
    // when that helper opens the database.
    final SupportSQLiteOpenHelper _helper = _configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public WallMessageCommentDaoApi wallMessageCommentDao() {
    // Double-checked locking: once the DAO exists, the fast path skips the lock. Inside the lock
    // the null check is repeated, so two threads that both saw null still create only one
    // WallMessageCommentDao.
    if (wallDao != null) {
      return wallDao;
    } else {
      synchronized(this) {
        if(wallDao == null) {
          wallDao = new WallMessageCommentDao(this);
        }
        return wallDao;
      }
    }
  }

  /**
   * Builds a WallMessageDao bound to this database on the first call and stores it in commentDao;
   * later calls return that same instance.
   */
  @Override
  public WallMessageDaoApi wallMessageDao() {
    // Same one-instance pattern as wallMessageCommentDao, guarded by the same lock on this.
    if (commentDao != null) {
      return commentDao;
    } else {
      synchronized(this) {
        if(commentDao == null) {
          commentDao = new WallMessageDao(this);
        }
        return commentDao;
      }
    }
  }

    /**
     * Empties every table in one transaction, then checkpoints the log and compacts the file.
     */
    @Override
    public void clearAllTables() {
        // Room's check throws when this is called on the main thread, unless main-thread queries
        // were allowed in the configuration.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction. If either one throws, setTransactionSuccessful
            // is skipped and endTransaction rolls both back, so the tables are never left
            // half-cleared.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `WallMessage`");
            _db.execSQL("DELETE FROM `WallMessageComment`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // This runs in finally, so the log is fully checkpointed even after a failed delete.
            // The cursor is closed at once because only the side effect is needed.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside an open transaction, so it is skipped while an enclosing
            // transaction is still active after endTransaction.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }
}
