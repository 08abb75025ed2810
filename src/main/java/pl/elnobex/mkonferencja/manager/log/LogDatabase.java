/*
 * Declares the log database's two DAO accessors; LogDatabase_Impl supplies them as cached, lazily
 * created objects.
 */
package pl.elnobex.mkonferencja.manager.log;

import androidx.room.RoomDatabase;

import app.session.store.EventDao;
import app.session.store.SessionDao;

public abstract class LogDatabase extends RoomDatabase {

    public abstract EventDao eventDao();

    public abstract SessionDao sessionDao();


}
