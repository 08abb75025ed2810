/*
 * Room database implementation for the Activity and ActivityCategory tables. createOpenHelper
 * builds a RoomOpenHelper whose delegate creates, drops and validates the schema and records the
 * open connection, then hands that callback to the open-helper factory from the configuration.
 * createInvalidationTracker registers both tables so observers hear of writes to them. The DAO
 * getters lazily build one DAO per database instance, and clearAllTables empties both tables
 * inside one transaction before compacting the file.
 */
package pl.elnobex.mkonferencja.manager;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;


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
     * Volatile so a DAO built inside the synchronized block is fully visible to threads reading it
     * on the unsynchronized fast path; null until first requested.
     */
    public volatile ActivityDaoApi activityDao;

    /**
     * Cached ActivityCategory DAO, filled lazily by getActivityCategoryDao under the same
     * double-checked locking as activityDao.
     */
    public volatile ActivityCategoryDaoApi activityCategoryDao;

    /**
     * The 5 given to the delegate is the schema version the helper compares with the version
     * stored in the database file to choose between creation and migration.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The first hash string passed below must equal the identity_hash inserted into
        // room_master_table. A schema change has to update both together, and also the column
        // checks in onValidateSchema.
        final SupportSQLiteOpenHelper.Callback openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Every INTEGER column is NOT NULL and only the TEXT columns may hold NULL; IF NOT
                // EXISTS lets this run against a file that already has the table.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Activity` (`id` INTEGER NOT NULL, `categoryId` INTEGER NOT NULL, `name` TEXT, `description` TEXT, `position` INTEGER NOT NULL, `photo` TEXT, `video` TEXT, `start` INTEGER NOT NULL, `end` INTEGER NOT NULL, `canRegister` INTEGER NOT NULL, `amountLimit` INTEGER NOT NULL, `usedCounter` INTEGER NOT NULL, `registered` INTEGER NOT NULL, `hideDates` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // Same pattern for categories: id is the primary key, and name and photo are the
                // only nullable columns.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `ActivityCategory` (`id` INTEGER NOT NULL, `name` TEXT, `position` INTEGER NOT NULL, `photo` TEXT, PRIMARY KEY(`id`))");
                // Holds the schema identity row that is read on later opens to detect a schema
                // that no longer matches.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on a fixed id keeps exactly one identity row, overwriting it
                // if createAllTables runs again.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '19853805f19d377041f0c732952da2fa')");
            }

            // Drops only the two entity tables; room_master_table stays, and createAllTables later
            // replaces its identity row.
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Activity`");
                _db.execSQL("DROP TABLE IF EXISTS `ActivityCategory`");
                // Each registered callback entry must be non-null; a null entry throws
                // NullPointerException here.
                if (ActivityDatabase_Impl.this.mCallbacks != null) {
                    int _size = ActivityDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        Objects.requireNonNull(ActivityDatabase_Impl.this.mCallbacks.get(_i));
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (ActivityDatabase_Impl.this.mCallbacks != null) {
                    int _size = ActivityDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        Objects.requireNonNull(ActivityDatabase_Impl.this.mCallbacks.get(_i));
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database handle is stored before internalInitInvalidationTracker(_db) runs and before the entries are
                // checked.
                ActivityDatabase_Impl.this.mDatabase = _db;
                // Prepares the invalidation tracker on this connection so writes to the two tables
                // can be reported to observers.
                ActivityDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (ActivityDatabase_Impl.this.mCallbacks != null) {
                    int _size = ActivityDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        Objects.requireNonNull(ActivityDatabase_Impl.this.mCallbacks.get(_i));
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes any full-text-search sync triggers before migration steps run.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Builds the expected shape of each table, reads the real one with TableInfo.read and
            // returns a failed result on the first mismatch; an Activity mismatch returns before
            // ActivityCategory is read.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Capacity 14 matches the columns put below; a column added to the CREATE
                // statement needs a matching entry here, or even a freshly created table fails
                // validation.
                final HashMap<String, TableInfo.Column> _columnsActivity = new HashMap<String, TableInfo.Column>(14);
                // Arguments give the name, SQL type, NOT NULL flag and primary-key position (1 for
                // id, 0 elsewhere), then a null default; they must agree with createAllTables.
                _columnsActivity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsActivity.put("categoryId", new TableInfo.Column("categoryId", "INTEGER", true, 0, null, 1));
                _columnsActivity.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsActivity.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
                _columnsActivity.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, 1));
                _columnsActivity.put("photo", new TableInfo.Column("photo", "TEXT", false, 0, null, 1));
                _columnsActivity.put("video", new TableInfo.Column("video", "TEXT", false, 0, null, 1));
                _columnsActivity.put("start", new TableInfo.Column("start", "INTEGER", true, 0, null, 1));
                _columnsActivity.put("end", new TableInfo.Column("end", "INTEGER", true, 0, null, 1));
                _columnsActivity.put("canRegister", new TableInfo.Column("canRegister", "INTEGER", true, 0, null, 1));
                _columnsActivity.put("amountLimit", new TableInfo.Column("amountLimit", "INTEGER", true, 0, null, 1));
                _columnsActivity.put("usedCounter", new TableInfo.Column("usedCounter", "INTEGER", true, 0, null, 1));
                _columnsActivity.put("registered", new TableInfo.Column("registered", "INTEGER", true, 0, null, 1));
                _columnsActivity.put("hideDates", new TableInfo.Column("hideDates", "INTEGER", true, 0, null, 1));
                // No foreign keys or indices are expected, so categoryId is a plain column with no
                // constraint linking it to ActivityCategory.
                final HashSet<TableInfo.ForeignKey> _foreignKeysActivity = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesActivity = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoActivity = new TableInfo("Activity", _columnsActivity, _foreignKeysActivity, _indicesActivity);
                final TableInfo _existingActivity = TableInfo.read(_db, "Activity");
                if (!_infoActivity.equals(_existingActivity)) {
                    // The message names the table with its model class and prints both the
                    // expected and the found description.
                    return new RoomOpenHelper.ValidationResult(false, "Activity(pl.elnobex.mkonferencja.model.Activity).\n"
                            + " Expected:\n" + _infoActivity + "\n"
                            + " Found:\n" + _existingActivity);
                }
                // Four entries for the four ActivityCategory columns, in the same argument order
                // as the Activity map.
                final HashMap<String, TableInfo.Column> _columnsActivityCategory = new HashMap<String, TableInfo.Column>(4);
                _columnsActivityCategory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsActivityCategory.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsActivityCategory.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, 1));
                _columnsActivityCategory.put("photo", new TableInfo.Column("photo", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysActivityCategory = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesActivityCategory = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoActivityCategory = new TableInfo("ActivityCategory", _columnsActivityCategory, _foreignKeysActivityCategory, _indicesActivityCategory);
                final TableInfo _existingActivityCategory = TableInfo.read(_db, "ActivityCategory");
                if (!_infoActivityCategory.equals(_existingActivityCategory)) {
                    return new RoomOpenHelper.ValidationResult(false, "ActivityCategory(pl.elnobex.mkonferencja.model.ActivityCategory).\n"
                            + " Expected:\n" + _infoActivityCategory + "\n"
                            + " Found:\n" + _existingActivityCategory);
                }
                // Reached only when both tables match their expected shape.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "19853805f19d377041f0c732952da2fa", "84559aa6e68f30e9fb87cc6e4df32571");
        // A null context is rejected before any helper is made; the name is passed through
        // unchecked.
        final Context _context = configuration.context;
        final String _name = configuration.name;
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        // The factory comes from the same configuration, so the caller decides which SQLite helper
        // implementation backs this database.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(openHelper).build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    /**
     * No shadow tables or views exist, so both maps stay empty and notifications cover writes to
     * Activity and ActivityCategory alone.
     */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Activity","ActivityCategory");
    }

    /**
     * The first check skips locking once the DAO exists; the second, inside synchronized(this),
     * stops two threads that both saw null from creating two DAOs, so every caller gets one
     * instance.
     */
    @Override
    public ActivityCategoryDaoApi getActivityCategoryDao() {
        if (activityCategoryDao != null) {
            return activityCategoryDao;
        } else {
            synchronized(this) {
                if(activityCategoryDao == null) {
                    activityCategoryDao = new ActivityCategoryDao(this);
                }
                return activityCategoryDao;
            }
        }
    }

    /**
     * Same double-checked locking; both getters lock on this database object, so building one DAO
     * briefly blocks building the other.
     */
    @Override
    public ActivityDaoApi getActivityDao() {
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

    /**
     * Empties every table in one transaction, then checkpoints the log and compacts the file.
     */
    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless main-thread queries were allowed, since the
        // deletes and VACUUM block on disk work.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction: if a DELETE throws, setTransactionSuccessful is
            // skipped and both tables keep their rows.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Activity`");
            _db.execSQL("DELETE FROM `ActivityCategory`");
            super.setTransactionSuccessful();
        } finally {
            // Commits or rolls back; the checkpoint and VACUUM after it run on either path,
            // including after a failed delete.
            super.endTransaction();
            // The cursor is closed at once because only the checkpoint's side effect is wanted.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer
            // transaction is still open on this connection.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }
}
