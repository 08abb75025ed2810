package pl.elnobex.mkonferencja.manager.log;

import android.content.Context;

import c0.u.f;

import app.session.store.EventDao;
import app.base.core.manager.log.EventDao_Impl;
import app.session.store.SessionDao;
import app.base.core.manager.log.SessionDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class LogDatabase_Impl extends LogDatabase {

    /**
     * volatile lets the unsynchronized null check in sessionDao() see a fully built instance.
     */
    public volatile SessionDao sessionDao;

    public volatile EventDao eventDao;

    @Override
    public f e() {
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // These table names must match the ones created and dropped in the callback. There are no
        // shadow tables or views, so both maps are empty.
        return new f(this, _shadowTablesMap, _viewTables, "Session","Event");
    }

    /**
     * Wraps the schema callback with its two identity strings, then passes context, name and
     * callback on through configuration.a.
     */
    @Override
    public c0.x.a.c f(c0.u.a configuration) {
        final c0.u.i _openCallback = new c0.u.i(configuration, new c0.u.i.a(2) {
            // Creates both tables, then records the identity string in room_master_table. The
            // string written there equals the first string passed with this callback, so change
            // the two together. INSERT OR REPLACE keeps a single row at id 42 when this runs again
            // against an existing table. AUTOINCREMENT means SQLite never reuses the id of a
            // deleted Session or Event row.
            @Override
            public void a(c0.x.a.b _db) {
                ((c0.x.a.f.a) _db).f.execSQL(
                        "CREATE TABLE IF NOT EXISTS `Session` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `start` INTEGER NOT NULL, `end` INTEGER NOT NULL, `conferenceGroup` TEXT, `conference` TEXT, `deviceCode` TEXT, `systemVersion` TEXT, `appVersion` TEXT, `deviceType` INTEGER NOT NULL, `ended` INTEGER NOT NULL, `sent` INTEGER NOT NULL)");
                ((c0.x.a.f.a) _db).f.execSQL(
                        "CREATE TABLE IF NOT EXISTS `Event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `module` INTEGER NOT NULL, `eventType` INTEGER NOT NULL, `eventDetail` INTEGER NOT NULL, `eventId` INTEGER NOT NULL, `conferenceGroup` TEXT, `conference` TEXT, `deviceCode` TEXT, `systemVersion` TEXT, `appVersion` TEXT, `deviceType` INTEGER NOT NULL)");
                ((c0.x.a.f.a) _db).f.execSQL(
                        "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                ((c0.x.a.f.a) _db).f.execSQL(
                        "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8a8a6e242e7d8c1b3e09c843b54e0885')");
            }

            // Drops both tables. IF EXISTS lets this succeed when either table is already gone.
            // The entries of g are only checked here, not called.
            @Override
            public void b(c0.x.a.b _db) {
                ((c0.x.a.f.a) _db).f.execSQL("DROP TABLE IF EXISTS `Session`");
                ((c0.x.a.f.a) _db).f.execSQL("DROP TABLE IF EXISTS `Event`");
                // g may be null, and then the loop is skipped. Its size is read once, so the list
                // must not change length during the loop. A null element throws
                // NullPointerException.
                if (LogDatabase_Impl.this.g != null) {
                    int _size = LogDatabase_Impl.this.g.size();
                    for (int _i = 0; _i < _size; _i++) {
                        // registered callbacks have no work here; each one must be non-null
                        Objects.requireNonNull(LogDatabase_Impl.this.g.get(_i));
                    }
                }
            }

            @Override
            public void c(c0.x.a.b _db) {
                // Same null-element check on g as in the drop method, with no table work before
                // it.
                if (LogDatabase_Impl.this.g != null) {
                    int _size = LogDatabase_Impl.this.g.size();
                    for (int _i = 0; _i < _size; _i++) {
                        Objects.requireNonNull(LogDatabase_Impl.this.g.get(_i));
                    }
                }
            }

            @Override
            public void d(c0.x.a.b _db) {
                // a_4 is assigned before i(_db) runs, so it already holds this connection during
                // that call.
                LogDatabase_Impl.this.a_4 = _db;
                LogDatabase_Impl.this.i(_db);
                if (LogDatabase_Impl.this.g != null) {
                    int _size = LogDatabase_Impl.this.g.size();
                    for (int _i = 0; _i < _size; _i++) {
                        Objects.requireNonNull(LogDatabase_Impl.this.g.get(_i));
                    }
                }
            }

            @Override
            public void f(c0.x.a.b _db) {
                c0.u.n.b.a(_db);
            }

            // Compares the tables on disk with the layout that the create method above builds.
            // Each expected column map must mirror its CREATE TABLE statement. A mismatch returns
            // false with an Expected/Found message. Checking stops at the first table that
            // differs, so Event is not compared when Session fails.
            @Override
            public c0.u.i.b g(c0.x.a.b _db) {
                // Capacity 11 equals the number of Session columns put below.
                final HashMap<String, c0.u.n.c.a> _columnsSession = new HashMap<String, c0.u.n.c.a>(11);
                // The third argument is true exactly for the NOT NULL columns, and the fourth is 1
                // only for the primary key id. If a column changes in the CREATE statement but not
                // here, this comparison fails.
                _columnsSession.put("id", new c0.u.n.c.a("id", "INTEGER", true, 1, null, 1));
                _columnsSession.put("start", new c0.u.n.c.a("start", "INTEGER", true, 0, null, 1));
                _columnsSession.put("end", new c0.u.n.c.a("end", "INTEGER", true, 0, null, 1));
                _columnsSession.put("conferenceGroup", new c0.u.n.c.a("conferenceGroup", "TEXT", false, 0, null, 1));
                _columnsSession.put("conference", new c0.u.n.c.a("conference", "TEXT", false, 0, null, 1));
                _columnsSession.put("deviceCode", new c0.u.n.c.a("deviceCode", "TEXT", false, 0, null, 1));
                _columnsSession.put("systemVersion", new c0.u.n.c.a("systemVersion", "TEXT", false, 0, null, 1));
                _columnsSession.put("appVersion", new c0.u.n.c.a("appVersion", "TEXT", false, 0, null, 1));
                _columnsSession.put("deviceType", new c0.u.n.c.a("deviceType", "INTEGER", true, 0, null, 1));
                _columnsSession.put("ended", new c0.u.n.c.a("ended", "INTEGER", true, 0, null, 1));
                _columnsSession.put("sent", new c0.u.n.c.a("sent", "INTEGER", true, 0, null, 1));
                // The tables are created without foreign keys or indices, so the expected sets
                // stay empty. sessionId is a plain column, not a foreign key.
                final HashSet<c0.u.n.c.b> _foreignKeysSession = new HashSet<c0.u.n.c.b>(0);
                final HashSet<c0.u.n.c.d> _indicesSession = new HashSet<c0.u.n.c.d>(0);
                final c0.u.n.c _infoSession = new c0.u.n.c("Session", _columnsSession, _foreignKeysSession, _indicesSession);
                final c0.u.n.c _existingSession = c0.u.n.c.a(_db, "Session");
                if (! _infoSession.equals(_existingSession)) {
                    return new c0.u.i.b(false, "Session(pl.elnobex.mkonferencja.manager.log.Session)."
                            + "\n Expected:\n" + _infoSession
                            + "\n Found:\n" + _existingSession);
                }
                // Capacity 13 equals the number of Event columns put below.
                final HashMap<String, c0.u.n.c.a> _columnsEvent = new HashMap<String, c0.u.n.c.a>(13);
                _columnsEvent.put("id", new c0.u.n.c.a("id", "INTEGER", true, 1, null, 1));
                _columnsEvent.put("sessionId", new c0.u.n.c.a("sessionId", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("createdAt", new c0.u.n.c.a("createdAt", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("module", new c0.u.n.c.a("module", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("eventType", new c0.u.n.c.a("eventType", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("eventDetail", new c0.u.n.c.a("eventDetail", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("eventId", new c0.u.n.c.a("eventId", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("conferenceGroup", new c0.u.n.c.a("conferenceGroup", "TEXT", false, 0, null, 1));
                _columnsEvent.put("conference", new c0.u.n.c.a("conference", "TEXT", false, 0, null, 1));
                _columnsEvent.put("deviceCode", new c0.u.n.c.a("deviceCode", "TEXT", false, 0, null, 1));
                _columnsEvent.put("systemVersion", new c0.u.n.c.a("systemVersion", "TEXT", false, 0, null, 1));
                _columnsEvent.put("appVersion", new c0.u.n.c.a("appVersion", "TEXT", false, 0, null, 1));
                _columnsEvent.put("deviceType", new c0.u.n.c.a("deviceType", "INTEGER", true, 0, null, 1));
                final HashSet<c0.u.n.c.b> _foreignKeysEvent = new HashSet<c0.u.n.c.b>(0);
                final HashSet<c0.u.n.c.d> _indicesEvent = new HashSet<c0.u.n.c.d>(0);
                final c0.u.n.c _infoEvent = new c0.u.n.c("Event", _columnsEvent, _foreignKeysEvent, _indicesEvent);
                final c0.u.n.c _existingEvent = c0.u.n.c.a(_db, "Event");
                if (! _infoEvent.equals(_existingEvent)) {
                    return new c0.u.i.b(false, "Event(pl.elnobex.mkonferencja.manager.log.Event)."
                            + "\n Expected:\n" + _infoEvent
                            + "\n Found:\n" + _existingEvent);
                }
                return new c0.u.i.b(true, null);
            }

            @Override
            public void e(c0.x.a.b _db) {}
        }, "8a8a6e242e7d8c1b3e09c843b54e0885", "3b97d8173c6ded74f08722ad7e15fb0e");
        final Context _context = configuration.b;
        final String _name = configuration.c;
        // Only the context is checked. The name is passed on unchecked, null or not.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final c0.x.a.c.b _sqliteConfig = new c0.x.a.c.b(_context, _name, _openCallback);
        return configuration.a.a(_sqliteConfig);
    }

    /**
     * Lazily creates one SessionDao_Impl per database object. The second null check inside the
     * lock stops two threads that both saw null from each creating an instance.
     */
    @Override
    public SessionDao sessionDao() {
        if (sessionDao != null) {
            return sessionDao;
        } else {
            synchronized(this) {
                if(sessionDao == null) {
                    sessionDao = new SessionDao_Impl(this);
                }
                return sessionDao;
            }
        }
    }

    /**
     * Same double-checked creation as sessionDao(), applied to eventDao.
     */
    @Override
    public EventDao eventDao() {
        if (eventDao != null) {
            return eventDao;
        } else {
            synchronized(this) {
                if(eventDao == null) {
                    eventDao = new EventDao_Impl(this);
                }
                return eventDao;
            }
        }
    }
}
