/*
 * Holds the two Room adapters for the ActivityCategory table, both built once in the constructor
 * over the database the caller passes and kept in public final fields. One inserts a category's
 * id, name, position and photo; the other deletes a row matched by id. No method here runs them,
 * so callers invoke the adapters directly.
 */
package app.model;

import androidx.annotation.NonNull;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class ActivityCategoryDao implements ActivityCategoryDaoApi {
    public final RoomDatabase __db;

    public final EntityInsertionAdapter<ActivityCategory> __insertionAdapterOfActivityCategory;

    public final EntityDeletionOrUpdateAdapter<ActivityCategory> __deletionAdapterOfActivityCategory;

    public ActivityCategoryDao(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfActivityCategory = new EntityInsertionAdapter<ActivityCategory>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // INSERT OR REPLACE makes a category whose id already exists overwrite the old row
                // instead of failing; note is not a column here, so it is never stored.
                return "INSERT OR REPLACE INTO `ActivityCategory` (`id`,`name`,`position`,`photo`) VALUES (?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final ActivityCategory value) {
                stmt.bindLong(1, value.id);
                // A null name or photo is bound with bindNull and a present one with bindString;
                // placeholders are 1-based, so name is index 2 and photo index 4.
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
                stmt.bindLong(3, value.position);
                if (value.photo == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.photo);
                }
            }
        };
        this.__deletionAdapterOfActivityCategory = new EntityDeletionOrUpdateAdapter<ActivityCategory>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                return "DELETE FROM `ActivityCategory` WHERE `id` = ?";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final ActivityCategory value) {
                stmt.bindLong(1, value.id);
            }
        };
    }
}
