/*
 * Builds the two Room adapters for the WallMessageComment table once in the constructor, over the
 * database the caller passes. Inserts use INSERT OR REPLACE over id, wallId, text, createdBy and
 * updatedAt; deletes match on both id and wallId. No method here runs them, so callers use the
 * public adapter fields directly.
 */
package app.model;

import androidx.annotation.NonNull;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class WallMessageCommentDao implements WallMessageCommentDaoApi {
    public final RoomDatabase database;

    public final EntityInsertionAdapter<WallMessageComment> insertionAdapter;

    public final EntityDeletionOrUpdateAdapter<WallMessageComment> deletionAdapter;

    public WallMessageCommentDao(@NonNull final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<WallMessageComment>(database) {
            @Override
            @NonNull
            protected String createQuery() {
                // createdByName, author and status are not columns here, so they are never stored;
                // an existing id is overwritten rather than rejected.
                return "INSERT OR REPLACE INTO `WallMessageComment` (`id`,`wallId`,`text`,`createdBy`,`updatedAt`) VALUES (?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement stmt,
                    @NonNull final WallMessageComment value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.wallId);
                if (value.text == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.text);
                }
                stmt.bindLong(4, value.createdBy);
                stmt.bindLong(5, value.updatedAt);
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<WallMessageComment>(database) {
            @Override
            @NonNull
            protected String createQuery() {
                // A comment is removed only when both id and wallId match, so the object must
                // carry its correct wallId; the bind order below follows the two placeholders.
                return "DELETE FROM `WallMessageComment` WHERE `id` = ? AND `wallId` = ?";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement stmt,
                    @NonNull final WallMessageComment value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.wallId);
            }
        };
    }
}
