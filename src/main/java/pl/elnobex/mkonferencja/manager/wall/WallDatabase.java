/*
 * Declares the Room database for wall messages and their comments, with one abstract DAO accessor
 * per table.
 */
package pl.elnobex.mkonferencja.manager.wall;

import androidx.room.RoomDatabase;

import app.model.WallMessageCommentDaoApi;
import app.model.WallMessageDaoApi;

public abstract class WallDatabase extends RoomDatabase {

    public abstract WallMessageCommentDaoApi wallMessageCommentDao();
    public abstract WallMessageDaoApi wallMessageDao();
}
