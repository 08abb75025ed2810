/*
 * Reads and writes rows of the `Session` table through Room. Three statement adapters map a
 * SessionRecord to SQL parameters: insert, delete by id, and update by id, each binding fields in
 * its query's column order. findLatest and findUnendedBefore rebuild records from cursors, and
 * update runs its batch in one transaction. Each query method checks it is not inside a suspending
 * transaction and closes its cursor and releases its statement in a finally block.
 */
package app.session.store;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class SessionDao2 implements SessionDao {
    /**
     * The database that every adapter and query runs against; it also supplies the transaction
     * used by update.
     */
    public final RoomDatabase __db;
    public final EntityInsertionAdapter<SessionRecord> __insertionAdapterOfSessionRecord;
    public final EntityDeletionOrUpdateAdapter<SessionRecord> __deletionAdapterOfSessionRecord;
    public final EntityDeletionOrUpdateAdapter<SessionRecord> __updateAdapterOfSessionRecord;

    public SessionDao2(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSessionRecord = new EntityInsertionAdapter<SessionRecord>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR ABORT fails the statement on a constraint conflict instead of
                // replacing the row. nullif(?, 0) turns an id of 0 into NULL, so for an INTEGER
                // PRIMARY KEY column SQLite assigns the next rowid. For example, a record with id
                // 0 gets a fresh id, while id 7 is inserted as 7.
                return "INSERT OR ABORT INTO `Session` (`id`,`start`,`end`,`conferenceGroup`,`conference`,`deviceCode`,`systemVersion`,`appVersion`,`deviceType`,`ended`,`sent`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final SessionRecord entity) {
                // Parameter indexes follow the column list: 1 id, 2 start, 3 end, 4 to 8 the text
                // fields, 9 deviceType, 10 ended, 11 sent.
                stmt.bindLong(1, entity.id);
                stmt.bindLong(2, entity.start);
                stmt.bindLong(3, entity.end);
                // Null strings must go through bindNull; the numeric fields are always bound as
                // longs.
                if (entity.conferenceGroup == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, entity.conferenceGroup);
                }
                if (entity.conference == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, entity.conference);
                }
                if (entity.deviceCode == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, entity.deviceCode);
                }
                if (entity.systemVersion == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, entity.systemVersion);
                }
                if (entity.appVersion == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, entity.appVersion);
                }
                stmt.bindLong(9, entity.deviceType);
                // SQLite has no boolean type, so the flags are stored as 1 or 0. The read methods
                // turn any non-zero value back into true.
                final int _tmp = entity.ended ? 1 : 0;
                stmt.bindLong(10, _tmp);
                final int _tmp_1 = entity.sent ? 1 : 0;
                stmt.bindLong(11, _tmp_1);
            }
        };
        this.__deletionAdapterOfSessionRecord = new EntityDeletionOrUpdateAdapter<SessionRecord>(__db) {
            @Override
            public String createQuery() {
                // Deletion matches on id alone; every other field of the record passed in is
                // ignored.
                return "DELETE FROM `Session` WHERE `id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final SessionRecord entity) {
                stmt.bindLong(1, entity.id);
            }
        };
        this.__updateAdapterOfSessionRecord = new EntityDeletionOrUpdateAdapter<SessionRecord>(__db) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT stops the statement on a constraint conflict. Both the SET id at
                // index 1 and the WHERE id at index 12 come from entity.id, so this adapter never
                // changes a row's id.
                return "UPDATE OR ABORT `Session` SET `id` = ?,`start` = ?,`end` = ?,`conferenceGroup` = ?,`conference` = ?,`deviceCode` = ?,`systemVersion` = ?,`appVersion` = ?,`deviceType` = ?,`ended` = ?,`sent` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final SessionRecord entity) {
                stmt.bindLong(1, entity.id);
                stmt.bindLong(2, entity.start);
                stmt.bindLong(3, entity.end);
                if (entity.conferenceGroup == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, entity.conferenceGroup);
                }
                if (entity.conference == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, entity.conference);
                }
                if (entity.deviceCode == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, entity.deviceCode);
                }
                if (entity.systemVersion == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, entity.systemVersion);
                }
                if (entity.appVersion == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, entity.appVersion);
                }
                stmt.bindLong(9, entity.deviceType);
                final int _tmp = entity.ended ? 1 : 0;
                stmt.bindLong(10, _tmp);
                final int _tmp_1 = entity.sent ? 1 : 0;
                stmt.bindLong(11, _tmp_1);
                // Index 12 fills the WHERE placeholder. A record whose id matches no row updates
                // nothing and raises no error.
                stmt.bindLong(12, entity.id);
            }
        };
    }

    /**
     * Returns the session with the largest start, or null when the table is empty. When several
     * rows share that start, SQLite returns one of them without a defined choice.
     */
    public SessionRecord findLatest() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `Session`.`id` AS `id`, `Session`.`start` AS `start`, `Session`.`end` AS `end`, `Session`.`conferenceGroup` AS `conferenceGroup`, `Session`.`conference` AS `conference`, `Session`.`deviceCode` AS `deviceCode`, `Session`.`systemVersion` AS `systemVersion`, `Session`.`appVersion` AS `appVersion`, `Session`.`deviceType` AS `deviceType`, `Session`.`ended` AS `ended`, `Session`.`sent` AS `sent` FROM Session ORDER BY start DESC LIMIT 1",
                0);
        // Room rejects this blocking query if it is called inside a suspending transaction.
        this.__db.assertNotSuspendingTransaction();
        // The false flag and null signal mean the cursor is not copied into memory and the query
        // cannot be cancelled.
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // Each column index is looked up once by alias, before any row is read.
            // getColumnIndexOrThrow throws if a name is missing from the select list.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
            final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
            final int _cursorIndexOfConferenceGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "conferenceGroup");
            final int _cursorIndexOfConference = CursorUtil.getColumnIndexOrThrow(_cursor, "conference");
            final int _cursorIndexOfDeviceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceCode");
            final int _cursorIndexOfSystemVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "systemVersion");
            final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "appVersion");
            final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceType");
            final int _cursorIndexOfEnded = CursorUtil.getColumnIndexOrThrow(_cursor, "ended");
            final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
            final SessionRecord _result;
            // moveToFirst is false only for an empty result, and that is the only path that
            // returns null.
            if(_cursor.moveToFirst()) {
                _result = new SessionRecord();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _result.id = (int)_tmpId;
                final int _tmpStart;
                _tmpStart = _cursor.getInt(_cursorIndexOfStart);
                _result.start = _tmpStart;
                final int _tmpEnd;
                _tmpEnd = _cursor.getInt(_cursorIndexOfEnd);
                _result.end = _tmpEnd;
                final String _tmpConferenceGroup;
                // getString returns null for a NULL column, so text fields written through
                // bindNull come back as null.
                _tmpConferenceGroup = _cursor.getString(_cursorIndexOfConferenceGroup);
                _result.conferenceGroup = _tmpConferenceGroup;
                final String _tmpConference;
                _tmpConference = _cursor.getString(_cursorIndexOfConference);
                _result.conference = _tmpConference;
                final String _tmpDeviceCode;
                _tmpDeviceCode = _cursor.getString(_cursorIndexOfDeviceCode);
                _result.deviceCode = _tmpDeviceCode;
                final String _tmpSystemVersion;
                _tmpSystemVersion = _cursor.getString(_cursorIndexOfSystemVersion);
                _result.systemVersion = _tmpSystemVersion;
                final String _tmpAppVersion;
                _tmpAppVersion = _cursor.getString(_cursorIndexOfAppVersion);
                _result.appVersion = _tmpAppVersion;
                final int _tmpDeviceType;
                _tmpDeviceType = _cursor.getInt(_cursorIndexOfDeviceType);
                _result.deviceType = _tmpDeviceType;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfEnded);
                _result.ended = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfSent);
                _result.sent = _tmp_1 != 0;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The finally block runs on return and on exception, so the cursor closes and the
            // statement returns to Room's pool even when a column lookup throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns every session not marked ended whose end is strictly below time, in no declared
     * order, or an empty list when none match. For example, with time 100 a row with end 99 and
     * ended 0 is returned, but rows with end 100 or ended 1 are not.
     */
    public List<SessionRecord> findUnendedBefore(final int time) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `Session`.`id` AS `id`, `Session`.`start` AS `start`, `Session`.`end` AS `end`, `Session`.`conferenceGroup` AS `conferenceGroup`, `Session`.`conference` AS `conference`, `Session`.`deviceCode` AS `deviceCode`, `Session`.`systemVersion` AS `systemVersion`, `Session`.`appVersion` AS `appVersion`, `Session`.`deviceType` AS `deviceType`, `Session`.`ended` AS `ended`, `Session`.`sent` AS `sent` FROM Session WHERE ended = 0 AND end < ?",
                1);
        // acquire was given 1 as the argument count, matching the single placeholder that time
        // fills.
        _statement.bindLong(1, time);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
            final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
            final int _cursorIndexOfConferenceGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "conferenceGroup");
            final int _cursorIndexOfConference = CursorUtil.getColumnIndexOrThrow(_cursor, "conference");
            final int _cursorIndexOfDeviceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceCode");
            final int _cursorIndexOfSystemVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "systemVersion");
            final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "appVersion");
            final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceType");
            final int _cursorIndexOfEnded = CursorUtil.getColumnIndexOrThrow(_cursor, "ended");
            final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
            // getCount sizes the list up front, so adding rows never grows it.
            final List<SessionRecord> _result = new ArrayList<SessionRecord>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits each row once and an
            // empty result goes straight to the return.
            while(_cursor.moveToNext()) {
                final SessionRecord _item;
                _item = new SessionRecord();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                // Each row is mapped field by field in the same way as findLatest.
                _item.id = (int)_tmpId;
                final int _tmpStart;
                _tmpStart = _cursor.getInt(_cursorIndexOfStart);
                _item.start = _tmpStart;
                final int _tmpEnd;
                _tmpEnd = _cursor.getInt(_cursorIndexOfEnd);
                _item.end = _tmpEnd;
                final String _tmpConferenceGroup;
                _tmpConferenceGroup = _cursor.getString(_cursorIndexOfConferenceGroup);
                _item.conferenceGroup = _tmpConferenceGroup;
                final String _tmpConference;
                _tmpConference = _cursor.getString(_cursorIndexOfConference);
                _item.conference = _tmpConference;
                final String _tmpDeviceCode;
                _tmpDeviceCode = _cursor.getString(_cursorIndexOfDeviceCode);
                _item.deviceCode = _tmpDeviceCode;
                final String _tmpSystemVersion;
                _tmpSystemVersion = _cursor.getString(_cursorIndexOfSystemVersion);
                _item.systemVersion = _tmpSystemVersion;
                final String _tmpAppVersion;
                _tmpAppVersion = _cursor.getString(_cursorIndexOfAppVersion);
                _item.appVersion = _tmpAppVersion;
                final int _tmpDeviceType;
                _tmpDeviceType = _cursor.getInt(_cursorIndexOfDeviceType);
                _item.deviceType = _tmpDeviceType;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfEnded);
                _item.ended = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfSent);
                _item.sent = _tmp_1 != 0;
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor and statement are freed whether the loop finishes or throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Updates each given record by id inside one transaction. If any update throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back every change in the batch.
     * An empty call opens and commits a transaction with no changes.
     */
    public void update(final SessionRecord... entities) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__updateAdapterOfSessionRecord.handleMultiple(entities);
            // Reached only when handleMultiple returns without throwing.
            this.__db.setTransactionSuccessful();
        } finally {
            // endTransaction commits when the transaction was marked successful and rolls back
            // otherwise.
            this.__db.endTransaction();
        }
    }
}
