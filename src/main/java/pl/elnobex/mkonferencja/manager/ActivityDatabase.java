package pl.elnobex.mkonferencja.manager;

import c0.u.h;

import app.model.ActivityCategoryDaoApi;
import app.model.ActivityDaoApi;

/**
 * getActivityDao returns the category DAO type and getActivityCategoryDao the activity DAO type.
 * Callers should go by the return type.
 */
public abstract class ActivityDatabase extends h {
    public abstract ActivityCategoryDaoApi getActivityDao();

    public abstract ActivityDaoApi getActivityCategoryDao();
}
