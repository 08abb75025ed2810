/*
 * Holds the two Room adapters for the Activity table, both built once in the constructor over the
 * given database. The insertion adapter writes an Activity2 with INSERT OR REPLACE, binding its
 * fourteen stored fields in column order; the deletion adapter removes a row matched by id.
 * Nothing here opens a transaction, so callers drive the adapters themselves.
 */
package app.model;

import androidx.annotation.NonNull;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class ActivityDao implements ActivityDaoApi {
    public final RoomDatabase __db;

    public final EntityInsertionAdapter<Activity2> __insertionAdapterOfActivity;

    public final EntityDeletionOrUpdateAdapter<Activity2> __deletionAdapterOfActivity;

    public ActivityDao(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfActivity = new EntityInsertionAdapter<Activity2>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // The placeholder order must match the bind calls below one for one; detail is not
                // among the columns, so it is never stored, and an existing id is replaced rather
                // than rejected.
                return "INSERT OR REPLACE INTO `Activity` (`id`,`categoryId`,`name`,`description`,`position`,`photo`,`video`,`start`,`end`,`canRegister`,`amountLimit`,`usedCounter`,`registered`,`hideDates`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement stmt,
                    @NonNull final Activity2 value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.categoryId);
                // Each nullable string gets bindNull when absent and bindString otherwise, so a
                // missing name, description, photo or video is stored as NULL.
                if (value.name == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.name);
                }
                if (value.description == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.description);
                }
                stmt.bindLong(5, value.position);
                if (value.photo == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.photo);
                }
                if (value.video == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.video);
                }
                stmt.bindLong(8, value.start);
                stmt.bindLong(9, value.end);
                final int _tmp;
                // SQLite has no boolean type, so canRegister is stored as 1 for true and 0 for
                // false; hideDates below follows the same rule.
                _tmp = value.canRegister ? 1 : 0;
                stmt.bindLong(10, _tmp);
                stmt.bindLong(11, value.amountLimit);
                stmt.bindLong(12, value.usedCounter);
                stmt.bindLong(13, value.registered);
                final int _tmp_1;
                _tmp_1 = value.hideDates ? 1 : 0;
                stmt.bindLong(14, _tmp_1);
            }
        };
        this.__deletionAdapterOfActivity = new EntityDeletionOrUpdateAdapter<Activity2>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // Only the id is bound, so deleting needs just an Activity2 carrying the right id.
                return "DELETE FROM `Activity` WHERE `id` = ?";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement stmt,
                    @NonNull final Activity2 value) {
                stmt.bindLong(1, value.id);
            }
        };
    }
}
