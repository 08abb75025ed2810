/*
 * Room database base class declaring accessors for the Activity and ActivityCategory DAOs, which a
 * concrete subclass must supply.
 */
package pl.elnobex.mkonferencja.manager;

import androidx.room.RoomDatabase;

import app.model.ActivityCategoryDaoApi;
import app.model.ActivityDaoApi;

public abstract class ActivityDatabase extends RoomDatabase {
    public abstract ActivityDaoApi getActivityDao();

    public abstract ActivityCategoryDaoApi getActivityCategoryDao();
}
