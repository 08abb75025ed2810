package app.model;

import androidx.annotation.NonNull;

import c0.u.b;
import c0.u.c;
import c0.u.h;
import c0.x.a.f.f;

/**
 * Writes Activity2 values into the Activity table; the class name and table name differ.
 */
public final class ActivityDao implements ActivityDaoApi {
    public final h __db;

    public final c<Activity2> __insertionAdapterOfActivity;

    public final b<Activity2> __deletionAdapterOfActivity;

    public ActivityDao(@NonNull final h __db) {
        this.__db = __db;
        this.__insertionAdapterOfActivity = new c<Activity2>(__db) {
            @Override
            @NonNull
            public String c() {
                // Fourteen placeholders in column order. The detail field has no column, and a
                // conflicting id replaces the stored row.
                return "INSERT OR REPLACE INTO `Activity` (`id`,`categoryId`,`name`,`description`,`position`,`photo`,`video`,`start`,`end`,`canRegister`,`amountLimit`,`usedCounter`,`registered`,`hideDates`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void e(@NonNull final f stmt,
                    @NonNull final Activity2 value) {
                // Each bind index must equal the column's position in the list above. Adding a
                // column shifts every later index.
                stmt.f.bindLong(1, value.id);
                stmt.f.bindLong(2, value.categoryId);
                if (value.name == null) {
                    stmt.f.bindNull(3);
                } else {
                    stmt.f.bindString(3, value.name);
                }
                if (value.description == null) {
                    stmt.f.bindNull(4);
                } else {
                    stmt.f.bindString(4, value.description);
                }
                stmt.f.bindLong(5, value.position);
                if (value.photo == null) {
                    stmt.f.bindNull(6);
                } else {
                    stmt.f.bindString(6, value.photo);
                }
                if (value.video == null) {
                    stmt.f.bindNull(7);
                } else {
                    stmt.f.bindString(7, value.video);
                }
                stmt.f.bindLong(8, value.start);
                stmt.f.bindLong(9, value.end);
                final int _tmp;
                // Booleans are stored as 1 or 0 because SQLite has no boolean column type.
                _tmp = value.canRegister ? 1 : 0;
                stmt.f.bindLong(10, _tmp);
                stmt.f.bindLong(11, value.amountLimit);
                stmt.f.bindLong(12, value.usedCounter);
                stmt.f.bindLong(13, value.registered);
                final int _tmp_1;
                _tmp_1 = value.hideDates ? 1 : 0;
                stmt.f.bindLong(14, _tmp_1);
            }
        };
        this.__deletionAdapterOfActivity = new b<Activity2>(__db) {
            @Override
            @NonNull
            public String c() {
                // Only id is matched; the rest of the value is ignored.
                return "DELETE FROM `Activity` WHERE `id` = ?";
            }

            @Override
            public void e(@NonNull final f stmt,
                    @NonNull final Activity2 value) {
                stmt.f.bindLong(1, value.id);
            }
        };
    }
}
