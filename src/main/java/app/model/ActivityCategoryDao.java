package app.model;

import androidx.annotation.NonNull;

import c0.u.b;
import c0.u.c;
import c0.u.h;
import c0.x.a.f.f;

/**
 * Holds fixed insert and delete statements for the ActivityCategory table, keyed by id.
 */
public final class ActivityCategoryDao implements ActivityCategoryDaoApi {
    public final h __db;

    public final c<ActivityCategory> __insertionAdapterOfActivityCategory;

    public final b<ActivityCategory> __deletionAdapterOfActivityCategory;

    public ActivityCategoryDao(@NonNull final h __db) {
        this.__db = __db;
        this.__insertionAdapterOfActivityCategory = new c<ActivityCategory>(__db) {
            @Override
            @NonNull
            public String c() {
                // OR REPLACE makes an insert with an existing id overwrite that row instead of
                // failing. The note field has no column here.
                return "INSERT OR REPLACE INTO `ActivityCategory` (`id`,`name`,`position`,`photo`) VALUES (?,?,?,?)";
            }

            @Override
            public void e(@NonNull final f stmt, @NonNull final ActivityCategory value) {
                // Placeholders 1 to 4 follow the column order in the SQL string, so reorder both
                // together.
                stmt.f.bindLong(1, value.id);
                if (value.name == null) {
                    stmt.f.bindNull(2);
                } else {
                    stmt.f.bindString(2, value.name);
                }
                stmt.f.bindLong(3, value.position);
                if (value.photo == null) {
                    stmt.f.bindNull(4);
                } else {
                    stmt.f.bindString(4, value.photo);
                }
            }
        };
        this.__deletionAdapterOfActivityCategory = new b<ActivityCategory>(__db) {
            @Override
            @NonNull
            public String c() {
                // Deletion matches on id alone, so the other fields of the value are ignored.
                return "DELETE FROM `ActivityCategory` WHERE `id` = ?";
            }

            @Override
            public void e(@NonNull final f stmt, @NonNull final ActivityCategory value) {
                stmt.f.bindLong(1, value.id);
            }
        };
    }
}
