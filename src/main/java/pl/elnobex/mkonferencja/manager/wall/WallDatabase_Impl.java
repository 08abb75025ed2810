package pl.elnobex.mkonferencja.manager.wall;

import android.content.Context;

import c0.u.f;
import c0.u.i;

import app.model.WallMessageCommentDao;
import app.model.WallMessageCommentDaoApi;
import app.model.WallMessageDao;
import app.model.WallMessageDaoApi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Both DAO fields are volatile, so the double-checked creation below shows other threads a fully
 * built DAO.
 */
public final class WallDatabase_Impl extends WallDatabase {
  public volatile WallMessageDaoApi commentDao;

  public volatile WallMessageCommentDaoApi wallDao;

  @Override
  public f e() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists both tables created below; keep this in step with the CREATE TABLE statements.
    return new f(this, _shadowTablesMap, _viewTables, "WallMessage","WallMessageComment");
  }

  @Override
  public c0.x.a.c f(final c0.u.a _configuration) {
    final i _openCallback = new i(_configuration, new i.a(3) {
      @Override
      public void a(final c0.x.a.b _db) {
        ((c0.x.a.f.a)_db).f.execSQL("CREATE TABLE IF NOT EXISTS `WallMessage` (`id` INTEGER NOT NULL, `text` TEXT, `photo` TEXT, `video` TEXT, `createdBy` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `likesCount` INTEGER NOT NULL, `commentsCount` INTEGER NOT NULL, `liked` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `usersLiked` TEXT, PRIMARY KEY(`id`))");
        final c0.x.a.f.a db = (c0.x.a.f.a) _db;
        // Comments are keyed by the (id, wallId) pair, so the same comment id can recur under
        // different wall messages.
        db.f.execSQL("CREATE TABLE IF NOT EXISTS `WallMessageComment` (`id` INTEGER NOT NULL, `wallId` INTEGER NOT NULL, `text` TEXT, `createdBy` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`, `wallId`))");
        db.f.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row with id 42; this hash must stay equal to the first
        // hash string passed after the callback.
        db.f.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '72d132aa86ee1b28fe4e346a1aa53427')");
      }

      // Drops both tables outright, so every stored message and comment is lost; nothing here
      // recreates them.
      @Override
      public void b(final c0.x.a.b _db) {
        ((c0.x.a.f.a)_db).f.execSQL("DROP TABLE IF EXISTS `WallMessage`");
        ((c0.x.a.f.a)_db).f.execSQL("DROP TABLE IF EXISTS `WallMessageComment`");
        if (WallDatabase_Impl.this.g != null) {
          for (int _i = 0, _size = WallDatabase_Impl.this.g.size(); _i < _size; _i++) {
            // Each entry of g is only null-checked; a null entry throws NullPointerException.
            Objects.requireNonNull(WallDatabase_Impl.this.g.get(_i));
          }
        }
      }

      @Override
      public void c(final c0.x.a.b _db) {
        if (WallDatabase_Impl.this.g != null) {
          for (int _i = 0, _size = WallDatabase_Impl.this.g.size(); _i < _size; _i++) {
            Objects.requireNonNull(WallDatabase_Impl.this.g.get(_i));
          }
        }
      }

      @Override
      public void d(final c0.x.a.b _db) {
        // a_4 is assigned before i(_db) is called; keep this order.
        WallDatabase_Impl.this.a_4 = _db;
        WallDatabase_Impl.this.i(_db);
        if (WallDatabase_Impl.this.g != null) {
          for (int _i = 0, _size = WallDatabase_Impl.this.g.size(); _i < _size; _i++) {
            Objects.requireNonNull(WallDatabase_Impl.this.g.get(_i));
          }
        }
      }

      @Override
      public void f(final c0.x.a.b _db) {
        c0.u.n.b.a(_db);
      }

      @Override
      public i.b g(final c0.x.a.b _db) {
        // Every column here must match the CREATE TABLE statements above in type, NOT NULL and key
        // position, or the comparison below fails. The fourth argument follows the primary key
        // order: id is 1, wallId is 2 and every other column is 0.
        final HashMap<String, c0.u.n.c.a> _columnsWallMessage = new HashMap<String, c0.u.n.c.a>(11);
        _columnsWallMessage.put("id", new c0.u.n.c.a("id", "INTEGER", true, 1, null, 1));
        _columnsWallMessage.put("text", new c0.u.n.c.a("text", "TEXT", false, 0, null, 1));
        _columnsWallMessage.put("photo", new c0.u.n.c.a("photo", "TEXT", false, 0, null, 1));
        _columnsWallMessage.put("video", new c0.u.n.c.a("video", "TEXT", false, 0, null, 1));
        _columnsWallMessage.put("createdBy", new c0.u.n.c.a("createdBy", "INTEGER", true, 0, null, 1));
        _columnsWallMessage.put("createdAt", new c0.u.n.c.a("createdAt", "INTEGER", true, 0, null, 1));
        _columnsWallMessage.put("likesCount", new c0.u.n.c.a("likesCount", "INTEGER", true, 0, null, 1));
        _columnsWallMessage.put("commentsCount", new c0.u.n.c.a("commentsCount", "INTEGER", true, 0, null, 1));
        _columnsWallMessage.put("liked", new c0.u.n.c.a("liked", "INTEGER", true, 0, null, 1));
        _columnsWallMessage.put("updatedAt", new c0.u.n.c.a("updatedAt", "INTEGER", true, 0, null, 1));
        _columnsWallMessage.put("usersLiked", new c0.u.n.c.a("usersLiked", "TEXT", false, 0, null, 1));
        final HashSet<c0.u.n.c.b> _foreignKeysWallMessage = new HashSet<c0.u.n.c.b>(0);
        final HashSet<c0.u.n.c.d> _indicesWallMessage = new HashSet<c0.u.n.c.d>(0);
        final c0.u.n.c _infoWallMessage = new c0.u.n.c("WallMessage", _columnsWallMessage, _foreignKeysWallMessage, _indicesWallMessage);
        final c0.u.n.c _existingWallMessage = c0.u.n.c.a(_db, "WallMessage");
        // The first mismatching table returns at once, so WallMessageComment is not checked when
        // WallMessage already differs. The message carries both the expected and the found layout.
        if (! _infoWallMessage.equals(_existingWallMessage)) {
          return new i.b(false, "WallMessage(pl.elnobex.mkonferencja.model.WallMessage).\n"
                  + " Expected:\n" + _infoWallMessage + "\n"
                  + " Found:\n" + _existingWallMessage);
        }
        final HashMap<String, c0.u.n.c.a> _columnsWallMessageComment = new HashMap<String, c0.u.n.c.a>(5);
        _columnsWallMessageComment.put("id", new c0.u.n.c.a("id", "INTEGER", true, 1, null, 1));
        _columnsWallMessageComment.put("wallId", new c0.u.n.c.a("wallId", "INTEGER", true, 2, null, 1));
        _columnsWallMessageComment.put("text", new c0.u.n.c.a("text", "TEXT", false, 0, null, 1));
        _columnsWallMessageComment.put("createdBy", new c0.u.n.c.a("createdBy", "INTEGER", true, 0, null, 1));
        _columnsWallMessageComment.put("updatedAt", new c0.u.n.c.a("updatedAt", "INTEGER", true, 0, null, 1));
        final HashSet<c0.u.n.c.b> _foreignKeysWallMessageComment = new HashSet<c0.u.n.c.b>(0);
        final HashSet<c0.u.n.c.d> _indicesWallMessageComment = new HashSet<c0.u.n.c.d>(0);
        final c0.u.n.c _infoWallMessageComment = new c0.u.n.c("WallMessageComment", _columnsWallMessageComment, _foreignKeysWallMessageComment, _indicesWallMessageComment);
        final c0.u.n.c _existingWallMessageComment = c0.u.n.c.a(_db, "WallMessageComment");
        if (! _infoWallMessageComment.equals(_existingWallMessageComment)) {
          return new i.b(false, "WallMessageComment(pl.elnobex.mkonferencja.model.WallMessageComment).\n"
                  + " Expected:\n" + _infoWallMessageComment + "\n"
                  + " Found:\n" + _existingWallMessageComment);
        }
        // Reached only when both tables match.
        return new i.b(true, null);
      }

      @Override
      public void e(final c0.x.a.b _db) {
      }
    }, "72d132aa86ee1b28fe4e346a1aa53427", "a192aef2386331cd070c12bf961a6a1b");
    final Context _context = _configuration.b;
    final String _name = _configuration.c;
    // A null context fails here, before any helper is built.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final c0.x.a.c.b _sqliteConfig = new c0.x.a.c.b(_context, _name, _openCallback);
    final c0.x.a.c _helper = _configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public WallMessageCommentDaoApi wallDao() {
    // The fast path reads the volatile field without locking. The lock is taken only until the
    // first DAO exists, and the re-check inside keeps it to one instance.
    if (wallDao != null) {
      return wallDao;
    } else {
      synchronized(this) {
        if(wallDao == null) {
          wallDao = new WallMessageCommentDao(this);
        }
        return wallDao;
      }
    }
  }

  @Override
  public WallMessageDaoApi commentDao() {
    // Same one-instance pattern as wallDao, guarded by the same lock on this.
    if (commentDao != null) {
      return commentDao;
    } else {
      synchronized(this) {
        if(commentDao == null) {
          commentDao = new WallMessageDao(this);
        }
        return commentDao;
      }
    }
  }
}
