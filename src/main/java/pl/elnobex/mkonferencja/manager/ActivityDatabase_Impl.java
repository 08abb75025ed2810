package pl.elnobex.mkonferencja.manager;

import android.content.Context;

import c0.u.f;
import c0.u.i;

import app.model.ActivityCategoryDao;
import app.model.ActivityCategoryDaoApi;
import app.model.ActivityDao;
import app.model.ActivityDaoApi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class ActivityDatabase_Impl extends ActivityDatabase {
    /**
     * volatile lets the unlocked first read in the getters see a fully constructed DAO.
     */
    public volatile ActivityDaoApi activityDao;

    public volatile ActivityCategoryDaoApi activityCategoryDao;

    @Override
    public c0.x.a.c f(c0.u.a configuration) {
        // The first hash string passed below must equal the identity_hash inserted into
        // room_master_table. A schema change has to update both together, and also the column
        // checks in g.
        i openHelper = new i(configuration, new i.a(5) {
            @Override
            public void a(c0.x.a.b _db) {
                ((c0.x.a.f.a) _db).f.execSQL("CREATE TABLE IF NOT EXISTS `Activity` (`id` INTEGER NOT NULL, `categoryId` INTEGER NOT NULL, `name` TEXT, `description` TEXT, `position` INTEGER NOT NULL, `photo` TEXT, `video` TEXT, `start` INTEGER NOT NULL, `end` INTEGER NOT NULL, `canRegister` INTEGER NOT NULL, `amountLimit` INTEGER NOT NULL, `usedCounter` INTEGER NOT NULL, `registered` INTEGER NOT NULL, `hideDates` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                ((c0.x.a.f.a) _db).f.execSQL("CREATE TABLE IF NOT EXISTS `ActivityCategory` (`id` INTEGER NOT NULL, `name` TEXT, `position` INTEGER NOT NULL, `photo` TEXT, PRIMARY KEY(`id`))");
                ((c0.x.a.f.a) _db).f.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                ((c0.x.a.f.a) _db).f.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '19853805f19d377041f0c732952da2fa')");
            }

            // Drops both tables. The loop only calls requireNonNull on each entry, so a null entry
            // throws NullPointerException.
            @Override
            public void b(c0.x.a.b _db) {
                ((c0.x.a.f.a) _db).f.execSQL("DROP TABLE IF EXISTS `Activity`");
                ((c0.x.a.f.a) _db).f.execSQL("DROP TABLE IF EXISTS `ActivityCategory`");
                if (ActivityDatabase_Impl.this.g != null) {
                    int _size = ActivityDatabase_Impl.this.g.size();
                    for (int _i = 0; _i < _size; _i++) {
                        Objects.requireNonNull(ActivityDatabase_Impl.this.g.get(_i));
                    }
                }
            }

            @Override
            public void c(c0.x.a.b _db) {
                if (ActivityDatabase_Impl.this.g != null) {
                    int _size = ActivityDatabase_Impl.this.g.size();
                    for (int _i = 0; _i < _size; _i++) {
                        Objects.requireNonNull(ActivityDatabase_Impl.this.g.get(_i));
                    }
                }
            }

            @Override
            public void d(c0.x.a.b _db) {
                // The database handle is stored before i(_db) runs and before the entries are
                // checked.
                ActivityDatabase_Impl.this.a_4 = _db;
                ActivityDatabase_Impl.this.i(_db);
                if (ActivityDatabase_Impl.this.g != null) {
                    int _size = ActivityDatabase_Impl.this.g.size();
                    for (int _i = 0; _i < _size; _i++) {
                        Objects.requireNonNull(ActivityDatabase_Impl.this.g.get(_i));
                    }
                }
            }

            @Override
            public void e(c0.x.a.b _db) {
            }

            @Override
            public void f(c0.x.a.b _db) {
                c0.u.n.b.a(_db);
            }

            @Override
            public i.b g(c0.x.a.b _db) {
                // Capacity 14 matches the fourteen columns in the CREATE statement. The boolean is
                // true exactly for the NOT NULL columns. The fourth argument is 1 only for id, the
                // primary key.
                final HashMap<String, c0.u.n.c.a> _columnsActivity = new HashMap<String, c0.u.n.c.a>(14);
                _columnsActivity.put("id", new c0.u.n.c.a("id", "INTEGER", true, 1, null, 1));
                _columnsActivity.put("categoryId", new c0.u.n.c.a("categoryId", "INTEGER", true, 0, null, 1));
                _columnsActivity.put("name", new c0.u.n.c.a("name", "TEXT", false, 0, null, 1));
                _columnsActivity.put("description", new c0.u.n.c.a("description", "TEXT", false, 0, null, 1));
                _columnsActivity.put("position", new c0.u.n.c.a("position", "INTEGER", true, 0, null, 1));
                _columnsActivity.put("photo", new c0.u.n.c.a("photo", "TEXT", false, 0, null, 1));
                _columnsActivity.put("video", new c0.u.n.c.a("video", "TEXT", false, 0, null, 1));
                _columnsActivity.put("start", new c0.u.n.c.a("start", "INTEGER", true, 0, null, 1));
                _columnsActivity.put("end", new c0.u.n.c.a("end", "INTEGER", true, 0, null, 1));
                _columnsActivity.put("canRegister", new c0.u.n.c.a("canRegister", "INTEGER", true, 0, null, 1));
                _columnsActivity.put("amountLimit", new c0.u.n.c.a("amountLimit", "INTEGER", true, 0, null, 1));
                _columnsActivity.put("usedCounter", new c0.u.n.c.a("usedCounter", "INTEGER", true, 0, null, 1));
                _columnsActivity.put("registered", new c0.u.n.c.a("registered", "INTEGER", true, 0, null, 1));
                _columnsActivity.put("hideDates", new c0.u.n.c.a("hideDates", "INTEGER", true, 0, null, 1));
                final HashSet<c0.u.n.c.b> _foreignKeysActivity = new HashSet<c0.u.n.c.b>(0);
                final HashSet<c0.u.n.c.d> _indicesActivity = new HashSet<c0.u.n.c.d>(0);
                final c0.u.n.c _infoActivity = new c0.u.n.c("Activity", _columnsActivity, _foreignKeysActivity, _indicesActivity);
                // Compares the expected description with the one read from the open database. On
                // the first mismatch it returns false with both descriptions, so ActivityCategory
                // is checked only if Activity matched.
                final c0.u.n.c _existingActivity = c0.u.n.c.a(_db, "Activity");
                if (!_infoActivity.equals(_existingActivity)) {
                    return new i.b(false, "Activity(pl.elnobex.mkonferencja.model.Activity).\n"
                            + " Expected:\n" + _infoActivity + "\n"
                            + " Found:\n" + _existingActivity);
                }
                // These four entries must stay in step with the ActivityCategory CREATE statement
                // above.
                final HashMap<String, c0.u.n.c.a> _columnsActivityCategory = new HashMap<String, c0.u.n.c.a>(4);
                _columnsActivityCategory.put("id", new c0.u.n.c.a("id", "INTEGER", true, 1, null, 1));
                _columnsActivityCategory.put("name", new c0.u.n.c.a("name", "TEXT", false, 0, null, 1));
                _columnsActivityCategory.put("position", new c0.u.n.c.a("position", "INTEGER", true, 0, null, 1));
                _columnsActivityCategory.put("photo", new c0.u.n.c.a("photo", "TEXT", false, 0, null, 1));
                final HashSet<c0.u.n.c.b> _foreignKeysActivityCategory = new HashSet<c0.u.n.c.b>(0);
                final HashSet<c0.u.n.c.d> _indicesActivityCategory = new HashSet<c0.u.n.c.d>(0);
                final c0.u.n.c _infoActivityCategory = new c0.u.n.c("ActivityCategory", _columnsActivityCategory, _foreignKeysActivityCategory, _indicesActivityCategory);
                final c0.u.n.c _existingActivityCategory = c0.u.n.c.a(_db, "ActivityCategory");
                if (!_infoActivityCategory.equals(_existingActivityCategory)) {
                    return new i.b(false, "ActivityCategory(pl.elnobex.mkonferencja.model.ActivityCategory).\n"
                            + " Expected:\n" + _infoActivityCategory + "\n"
                            + " Found:\n" + _existingActivityCategory);
                }
                // Both tables match the expected columns, with no foreign keys or indices.
                return new i.b(true, null);
            }
        }, "19853805f19d377041f0c732952da2fa", "84559aa6e68f30e9fb87cc6e4df32571");
        // The context is checked only after openHelper is built. A null context throws
        // IllegalArgumentException before any database is opened.
        final Context _context = configuration.b;
        final String _name = configuration.c;
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final c0.x.a.c.b _sqliteConfig = new c0.x.a.c.b(_context, _name, openHelper);
        return configuration.a.a(_sqliteConfig);
    }

    @Override
    public f e() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // No shadow tables or views. Only the two table names are passed.
        return new f(this, _shadowTablesMap, _viewTables, "Activity","ActivityCategory");
    }

    /**
     * Lazily creates one DAO per database object with double-checked locking. This getter fills
     * the activityCategoryDao field.
     */
    @Override
    public ActivityCategoryDaoApi getActivityDao() {
        if (activityCategoryDao != null) {
            return activityCategoryDao;
        } else {
            synchronized(this) {
                // Re-checked under the lock, so two racing callers still share one instance.
                if(activityCategoryDao == null) {
                    activityCategoryDao = new ActivityCategoryDao(this);
                }
                return activityCategoryDao;
            }
        }
    }

    /**
     * Same locking pattern. This getter fills the activityDao field.
     */
    @Override
    public ActivityDaoApi getActivityCategoryDao() {
        if (activityDao != null) {
            return activityDao;
        } else {
            synchronized(this) {
                if(activityDao == null) {
                    activityDao = new ActivityDao(this);
                }
                return activityDao;
            }
        }
    }
}
