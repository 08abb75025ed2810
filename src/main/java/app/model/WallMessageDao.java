package app.model;

import androidx.annotation.NonNull;

import c0.u.b;
import c0.u.c;
import c0.u.h;
import c0.x.a.f.f;

public final class WallMessageDao implements WallMessageDaoApi {
    public final h __db;

    public final c<WallMessage> __insertionAdapterOfWallMessage;

    public final b<WallMessage> __deletionAdapterOfWallMessage;

    public WallMessageDao(@NonNull final h __db) {
        this.__db = __db;
        this.__insertionAdapterOfWallMessage = new c<WallMessage>(__db) {
            @Override
            @NonNull
            public String c() {
                // Eleven placeholders in column order. A conflicting id replaces the stored row,
                // including its counts and liked flag.
                return "INSERT OR REPLACE INTO `WallMessage` (`id`,`text`,`photo`,`video`,`createdBy`,`createdAt`,`likesCount`,`commentsCount`,`liked`,`updatedAt`,`usersLiked`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void e(@NonNull final f stmt, @NonNull final WallMessage value) {
                stmt.f.bindLong(1, value.id);
                if (value.text == null) {
                    stmt.f.bindNull(2);
                } else {
                    stmt.f.bindString(2, value.text);
                }
                if (value.photo == null) {
                    stmt.f.bindNull(3);
                } else {
                    stmt.f.bindString(3, value.photo);
                }
                if (value.video == null) {
                    stmt.f.bindNull(4);
                } else {
                    stmt.f.bindString(4, value.video);
                }
                stmt.f.bindLong(5, value.createdBy);
                stmt.f.bindLong(6, value.createdAt);
                stmt.f.bindLong(7, value.likesCount);
                stmt.f.bindLong(8, value.commentsCount);
                final int _tmp;
                // liked is stored as 1 or 0.
                _tmp = value.liked ? 1 : 0;
                stmt.f.bindLong(9, _tmp);
                stmt.f.bindLong(10, value.updatedAt);
                // usersLiked is a single string column, and a null value binds SQL NULL.
                if (value.usersLiked == null) {
                    stmt.f.bindNull(11);
                } else {
                    stmt.f.bindString(11, value.usersLiked);
                }
            }
        };
        this.__deletionAdapterOfWallMessage = new b<WallMessage>(__db) {
            @Override
            @NonNull
            public String c() {
                return "DELETE FROM `WallMessage` WHERE `id` = ?";
            }

            @Override
            public void e(@NonNull final f stmt, @NonNull final WallMessage value) {
                stmt.f.bindLong(1, value.id);
            }
        };
    }

    /**
     * All items go through one try block, so the finally call runs even if binding or executing
     * throws. An empty array still runs the whole sequence.
     */
    public void insert(final WallMessage... items) {
        __db.b();
        __db.c();
        try {
            __insertionAdapterOfWallMessage.f(items);
            // This call is skipped when the adapter call throws, which leaves only the finally
            // call to run.
            __db.l();
        } finally {
            __db.g();
        }
    }

    /**
     * Deletes by id only, using the same call sequence as insert.
     */
    public void delete(final WallMessage... items) {
        __db.b();
        __db.c();
        try {
            __deletionAdapterOfWallMessage.f(items);
            __db.l();
        } finally {
            __db.g();
        }
    }
}
