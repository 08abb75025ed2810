/*
 * Holds the two Room statement adapters for the Event table. One writes a full EventRecord row and
 * the other deletes a row by its id. LogManager and SyncCallback reach the adapters through the
 * public fields and wrap each use in their own transaction on __db.
 */
package app.session.store;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class EventDaoImpl implements EventDao {
  /**
   * Database the adapters compile their statements against; callers also use it to open the
   * transaction around each insert or delete.
   */
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<EventRecord> __insertionAdapterOfEventRecord;

  public final EntityDeletionOrUpdateAdapter<EventRecord> __deletionAdapterOfEventRecord;

  public EventDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEventRecord = new EntityInsertionAdapter<EventRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid to a fresh
        // record; OR ABORT makes a constraint conflict fail the statement.
        return "INSERT OR ABORT INTO `Event` (`id`,`sessionId`,`createdAt`,`module`,`eventType`,`eventDetail`,`eventId`,`conferenceGroup`,`conference`,`deviceCode`,`systemVersion`,`appVersion`,`deviceType`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final EventRecord value) {
        // Positions are 1-based and follow the column list in the query above, so a new column
        // must be added to both in the same order.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.sessionId);
        stmt.bindLong(3, value.createdAt);
        stmt.bindLong(4, value.module);
        stmt.bindLong(5, value.eventType);
        stmt.bindLong(6, value.eventDetail);
        stmt.bindLong(7, value.eventId);
        // Nullable text columns are bound as NULL explicitly, so the string binder only ever
        // receives a non-null value.
        if (value.conferenceGroup == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.conferenceGroup);
        }
        if (value.conference == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.conference);
        }
        if (value.deviceCode == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.deviceCode);
        }
        if (value.systemVersion == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.systemVersion);
        }
        if (value.appVersion == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.appVersion);
        }
        stmt.bindLong(13, value.deviceType);
      }
    };
    this.__deletionAdapterOfEventRecord = new EntityDeletionOrUpdateAdapter<EventRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Event` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final EventRecord value) {
        // Only the id is bound, so any record carrying a stored row's id deletes that row whatever
        // its other fields hold.
        stmt.bindLong(1, value.id);
      }
    };
  }
}
