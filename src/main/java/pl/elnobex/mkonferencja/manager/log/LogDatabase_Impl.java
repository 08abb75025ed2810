/*
 * Implements the log database on top of Room by building the SQLite open helper whose callback
 * creates, validates and opens the Session and Event tables, and by handing out one cached DAO of
 * each kind. Room calls createOpenHelper and createInvalidationTracker while it sets the database
 * up. On each open, the callback stores the live connection in mDatabase and starts the tracker.
 * The DAO getters share this object's monitor, and clearAllTables wipes both tables through the
 * same open helper. Table names and column lists must stay in step across createAllTables,
 * dropAllTables, onValidateSchema, the tracker and clearAllTables.
 */
package pl.elnobex.mkonferencja.manager.log;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;


import app.session.store.EventDao;
import app.session.store.EventDaoImpl;
import app.session.store.SessionDao;
import app.session.store.SessionDao2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Fills in the abstract accessors of LogDatabase and the schema hooks Room needs. Several methods
 * read or write state inherited from RoomDatabase, such as mCallbacks and mDatabase.
 */
public final class LogDatabase_Impl extends LogDatabase {

    /**
     * Cache for sessionDao(). It is volatile so that a thread which sees it non-null outside the
     * lock also sees a fully built SessionDao2.
     */
    public volatile SessionDao sessionDao;

    /**
     * Cache for eventDao(), filled the same way and for the same reason as sessionDao.
     */
    public volatile EventDao eventDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because the log schema declares no shadow tables and no views, so
        // only the two named tables are tracked.
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // The table names given here decide which writes notify observers. A table added to
        // createAllTables but not listed here would change without any invalidation.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Session","Event");
    }

    /**
     * Wraps the schema callback with its two identity strings, then passes context, name and
     * callback on to the configuration's open helper factory.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 2 given to the delegate is the schema version it reports to RoomOpenHelper, which
        // weighs it against the version stored in an existing file.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Session ids come from AUTOINCREMENT, so an id that was used once is not handed
                // out again after its row is deleted. The five TEXT columns are the only nullable
                // ones.
                _db.execSQL(
                        "CREATE TABLE IF NOT EXISTS `Session` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `start` INTEGER NOT NULL, `end` INTEGER NOT NULL, `conferenceGroup` TEXT, `conference` TEXT, `deviceCode` TEXT, `systemVersion` TEXT, `appVersion` TEXT, `deviceType` INTEGER NOT NULL, `ended` INTEGER NOT NULL, `sent` INTEGER NOT NULL)");
                // Event repeats Session's conference and device columns and refers to a session
                // only through the plain sessionId value. No foreign key is declared, so deleting
                // a Session row leaves its Event rows in place.
                _db.execSQL(
                        "CREATE TABLE IF NOT EXISTS `Event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `module` INTEGER NOT NULL, `eventType` INTEGER NOT NULL, `eventDetail` INTEGER NOT NULL, `eventId` INTEGER NOT NULL, `conferenceGroup` TEXT, `conference` TEXT, `deviceCode` TEXT, `systemVersion` TEXT, `appVersion` TEXT, `deviceType` INTEGER NOT NULL)");
                _db.execSQL(
                        "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 stores the same identity literal that is passed as the first identity
                // string to RoomOpenHelper below. The two must be changed together, or a file
                // created by this code will not match on the next open.
                _db.execSQL(
                        "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8a8a6e242e7d8c1b3e09c843b54e0885')");
            }

            // Drops both tables. IF EXISTS lets this succeed when either table is already gone.
            // The entries of mCallbacks are only checked here, not called.
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Session`");
                _db.execSQL("DROP TABLE IF EXISTS `Event`");
                // mCallbacks may be null, and then the loop is skipped. Its size is read once, so the list
                // must not change length during the loop. A null element throws
                // NullPointerException.
                if (LogDatabase_Impl.this.mCallbacks != null) {
                    int _size = LogDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        // registered callbacks have no work here; each one must be non-null
                        Objects.requireNonNull(LogDatabase_Impl.this.mCallbacks.get(_i));
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                // Calls onCreate on each registered callback in mCallbacks, with no table work before
                // it.
                if (LogDatabase_Impl.this.mCallbacks != null) {
                    int _size = LogDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        LogDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is assigned before internalInitInvalidationTracker(_db) runs, so it already holds this connection during
                // that call.
                LogDatabase_Impl.this.mDatabase = _db;
                // The tracker is started on every open, not just the first, and only after it is
                // ready do the registered callbacks get their onOpen calls.
                LogDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (LogDatabase_Impl.this.mCallbacks != null) {
                    int _size = LogDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        LogDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes FTS sync triggers before any migration step runs. onPostMigrate has
                // nothing to restore, since this schema declares no FTS tables.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Builds the expected Session layout column by column. Each Column gives the name,
                // type, not-null flag and primary-key position, which is 0 when the column is
                // outside the key. For example, id is INTEGER, true, 1, meaning NOT NULL and first
                // key column. conference is TEXT, false, 0, meaning nullable and not in the key.
                // Both match the CREATE TABLE text.
                final HashMap<String, TableInfo.Column> _columnsSession = new HashMap<String, TableInfo.Column>(11);
                _columnsSession.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsSession.put("start", new TableInfo.Column("start", "INTEGER", true, 0, null, 1));
                _columnsSession.put("end", new TableInfo.Column("end", "INTEGER", true, 0, null, 1));
                _columnsSession.put("conferenceGroup", new TableInfo.Column("conferenceGroup", "TEXT", false, 0, null, 1));
                _columnsSession.put("conference", new TableInfo.Column("conference", "TEXT", false, 0, null, 1));
                _columnsSession.put("deviceCode", new TableInfo.Column("deviceCode", "TEXT", false, 0, null, 1));
                _columnsSession.put("systemVersion", new TableInfo.Column("systemVersion", "TEXT", false, 0, null, 1));
                _columnsSession.put("appVersion", new TableInfo.Column("appVersion", "TEXT", false, 0, null, 1));
                _columnsSession.put("deviceType", new TableInfo.Column("deviceType", "INTEGER", true, 0, null, 1));
                _columnsSession.put("ended", new TableInfo.Column("ended", "INTEGER", true, 0, null, 1));
                _columnsSession.put("sent", new TableInfo.Column("sent", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSession = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSession = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSession = new TableInfo("Session", _columnsSession, _foreignKeysSession, _indicesSession);
                // TableInfo.read takes the live table's layout from the database file, so this
                // comparison catches a file created under a different schema.
                final TableInfo _existingSession = TableInfo.read(_db, "Session");
                // Validation stops at the first mismatch, so when Session differs, Event is not
                // checked at all. The message prints the expected and found layouts one after the
                // other.
                if (! _infoSession.equals(_existingSession)) {
                    return new RoomOpenHelper.ValidationResult(false, "Session(pl.elnobex.mkonferencja.manager.log.Session)."
                            + "\n Expected:\n" + _infoSession
                            + "\n Found:\n" + _existingSession);
                }
                // The same check for Event's thirteen columns: only id is in the primary key, and
                // only the five TEXT columns may hold null.
                final HashMap<String, TableInfo.Column> _columnsEvent = new HashMap<String, TableInfo.Column>(13);
                _columnsEvent.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsEvent.put("sessionId", new TableInfo.Column("sessionId", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("module", new TableInfo.Column("module", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("eventType", new TableInfo.Column("eventType", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("eventDetail", new TableInfo.Column("eventDetail", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("eventId", new TableInfo.Column("eventId", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("conferenceGroup", new TableInfo.Column("conferenceGroup", "TEXT", false, 0, null, 1));
                _columnsEvent.put("conference", new TableInfo.Column("conference", "TEXT", false, 0, null, 1));
                _columnsEvent.put("deviceCode", new TableInfo.Column("deviceCode", "TEXT", false, 0, null, 1));
                _columnsEvent.put("systemVersion", new TableInfo.Column("systemVersion", "TEXT", false, 0, null, 1));
                _columnsEvent.put("appVersion", new TableInfo.Column("appVersion", "TEXT", false, 0, null, 1));
                _columnsEvent.put("deviceType", new TableInfo.Column("deviceType", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysEvent = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesEvent = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoEvent = new TableInfo("Event", _columnsEvent, _foreignKeysEvent, _indicesEvent);
                final TableInfo _existingEvent = TableInfo.read(_db, "Event");
                if (! _infoEvent.equals(_existingEvent)) {
                    return new RoomOpenHelper.ValidationResult(false, "Event(pl.elnobex.mkonferencja.manager.log.Event)."
                            + "\n Expected:\n" + _infoEvent
                            + "\n Found:\n" + _existingEvent);
                }
                // Reached only when both tables match exactly, so no message is attached.
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {}
        }, "8a8a6e242e7d8c1b3e09c843b54e0885", "3b97d8173c6ded74f08722ad7e15fb0e");
        // The context is checked only after the callback is built, so a null context throws
        // IllegalArgumentException before the factory is ever called.
        final Context _context = configuration.context;
        final String _name = configuration.name;
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).build();
        // The concrete helper comes from the configuration's factory, which lets the caller choose
        // the SQLite implementation.
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    /**
     * Lazily creates one SessionDao2 per database object. The second null check inside the
     * lock stops two threads that both saw null from each creating an instance.
     */
    @Override
    public SessionDao sessionDao() {
        if (sessionDao != null) {
            return sessionDao;
        } else {
            synchronized(this) {
                if(sessionDao == null) {
                    sessionDao = new SessionDao2(this);
                }
                return sessionDao;
            }
        }
    }

    /**
     * Uses the same double-checked creation as sessionDao, building one EventDaoImpl bound to this
     * database.
     */
    @Override
    public EventDao eventDao() {
        if (eventDao != null) {
            return eventDao;
        } else {
            synchronized(this) {
                if(eventDao == null) {
                    eventDao = new EventDaoImpl(this);
                }
                return eventDao;
            }
        }
    }

    /**
     * Empties every table in one transaction, then checkpoints the log and compacts the file.
     */
    @Override
    public void clearAllTables() {
        // Must be called off the main thread unless the database allows main-thread queries,
        // because the deletes, checkpoint and VACUUM all touch the disk.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction. Either both tables are emptied, or, if a DELETE
            // throws before setTransactionSuccessful, the transaction ends without success and
            // neither table's deletions are committed.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Session`");
            _db.execSQL("DELETE FROM `Event`");
            super.setTransactionSuccessful();
        } finally {
            // The finally block also runs after a failed delete, so the checkpoint and VACUUM
            // steps are attempted in every case.
            super.endTransaction();
            // A full checkpoint copies write-ahead log pages into the main file. The cursor is
            // closed at once because only the side effect is wanted.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite cannot VACUUM inside a transaction, so compaction is skipped when the caller
            // still holds an outer transaction.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }
}
