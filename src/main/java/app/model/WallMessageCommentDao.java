package app.model;

import androidx.annotation.NonNull;

import c0.u.b;
import c0.u.c;
import c0.u.h;
import c0.x.a.f.f;

/**
 * Insert and delete statements for WallMessageComment. Deletion needs both id and wallId to match.
 */
public final class WallMessageCommentDao implements WallMessageCommentDaoApi {
    public final h __db;

    public final c<WallMessageComment> __insertionAdapterOfWallMessageComment;

    public final b<WallMessageComment> __deletionAdapterOfWallMessageComment;

    public WallMessageCommentDao(@NonNull final h __db) {
        this.__db = __db;
        this.__insertionAdapterOfWallMessageComment = new c<WallMessageComment>(__db) {
            @Override
            @NonNull
            public String c() {
                // OR REPLACE overwrites a conflicting row. Text is the only value that can bind as
                // NULL; all others bind as numbers.
                return "INSERT OR REPLACE INTO `WallMessageComment` (`id`,`wallId`,`text`,`createdBy`,`updatedAt`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void e(@NonNull final f stmt,
                    @NonNull final WallMessageComment value) {
                stmt.f.bindLong(1, value.id);
                stmt.f.bindLong(2, value.wallId);
                if (value.text == null) {
                    stmt.f.bindNull(3);
                } else {
                    stmt.f.bindString(3, value.text);
                }
                stmt.f.bindLong(4, value.createdBy);
                stmt.f.bindLong(5, value.updatedAt);
            }
        };
        this.__deletionAdapterOfWallMessageComment = new b<WallMessageComment>(__db) {
            @Override
            @NonNull
            public String c() {
                // Both keys must match, so a value with the right id but another wallId deletes
                // nothing.
                return "DELETE FROM `WallMessageComment` WHERE `id` = ? AND `wallId` = ?";
            }

            @Override
            public void e(@NonNull final f stmt,
                    @NonNull final WallMessageComment value) {
                // Binding order must follow the placeholders: id first, then wallId.
                stmt.f.bindLong(1, value.id);
                stmt.f.bindLong(2, value.wallId);
            }
        };
    }
}
