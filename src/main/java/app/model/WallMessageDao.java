/*
 * Writes and deletes WallMessage rows through two Room adapters built in the constructor: an
 * INSERT OR REPLACE over eleven columns and a delete by id. insert and delete each wrap their
 * adapter call in one transaction, so a batch of messages is applied as a whole, or not at all if
 * any statement throws.
 */
package app.model;

import androidx.annotation.NonNull;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class WallMessageDao implements WallMessageDaoApi {
    public final RoomDatabase database;

    public final EntityInsertionAdapter<WallMessage> __insertionAdapterOfWallMessage;

    public final EntityDeletionOrUpdateAdapter<WallMessage> __deletionAdapterOfWallMessage;

    public WallMessageDao(@NonNull final RoomDatabase database) {
        this.database = database;
        this.__insertionAdapterOfWallMessage = new EntityInsertionAdapter<WallMessage>(database) {
            @Override
            @NonNull
            protected String createQuery() {
                // Eleven placeholders are bound in the same order by bind below; an existing id is
                // overwritten, so inserting a message again updates it, and usersLiked is stored
                // as one string.
                return "INSERT OR REPLACE INTO `WallMessage` (`id`,`text`,`photo`,`video`,`createdBy`,`createdAt`,`likesCount`,`commentsCount`,`liked`,`updatedAt`,`usersLiked`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final WallMessage value) {
                stmt.bindLong(1, value.id);
                if (value.text == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.text);
                }
                if (value.photo == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.photo);
                }
                if (value.video == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.video);
                }
                stmt.bindLong(5, value.createdBy);
                stmt.bindLong(6, value.createdAt);
                stmt.bindLong(7, value.likesCount);
                stmt.bindLong(8, value.commentsCount);
                final int _tmp;
                // liked is stored as 1 or 0 because SQLite has no boolean type.
                _tmp = value.liked ? 1 : 0;
                stmt.bindLong(9, _tmp);
                stmt.bindLong(10, value.updatedAt);
                if (value.usersLiked == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.usersLiked);
                }
            }
        };
        this.__deletionAdapterOfWallMessage = new EntityDeletionOrUpdateAdapter<WallMessage>(database) {
            @Override
            @NonNull
            protected String createQuery() {
                return "DELETE FROM `WallMessage` WHERE `id` = ?";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final WallMessage value) {
                stmt.bindLong(1, value.id);
            }
        };
    }

    public void insert(final WallMessage... items) {
        // Checks that the call is not inside a suspending transaction before opening a blocking
        // one.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            __insertionAdapterOfWallMessage.insert(items);
            // Marking success before endTransaction makes the whole batch commit; if insert throws
            // first, the finally block ends the transaction without it and every row of the batch
            // is rolled back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void delete(final WallMessage... items) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // handleMultiple runs the delete once per item; an empty array changes nothing and
            // still commits the empty transaction.
            __deletionAdapterOfWallMessage.handleMultiple(items);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
