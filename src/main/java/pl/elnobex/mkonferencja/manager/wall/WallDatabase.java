package pl.elnobex.mkonferencja.manager.wall;

import c0.u.h;

import app.model.WallMessageCommentDaoApi;
import app.model.WallMessageDaoApi;

public abstract class WallDatabase extends h {

    /**
     * wallDao yields the comment DAO and commentDao the message DAO; go by the return types, not
     * the names.
     */
    public abstract WallMessageCommentDaoApi wallDao();
    public abstract WallMessageDaoApi commentDao();
}
