package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import app.model.Activity2;
import app.model.ActivityCategory;
import app.model.ActivityCategoryDao;
import app.model.ActivityDao;
import app.auth.ResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.elnobex.mkonferencja.MKApp;
import pl.elnobex.mkonferencja.manager.ActivityDatabase;

/**
 * Keeps the activities and activity categories of one user in a local database and syncs them from
 * the user API.
 */
public class ActivityRepository extends ApiClient {

    public final ActivityDatabase database;
    public final String userKey;

    public ActivityRepository(Context context, String userName) {
        super(context);

        userKey = userName;

        // adds the hideDates column and resets the stored activity version
        c0.u.m.a mfrom5to4 = new c0.u.m.a(4, 5) {
            @Override
            public void a(c0.x.a.b database) {
                // Rows already stored get hideDates 0 from the column default, so the stored
                // activity version is cleared together with adding the column.
                clearConfig("ACTIVITY_VERSION");
                ((c0.x.a.f.a) database).f.execSQL("ALTER TABLE Activity ADD COLUMN hideDates INTEGER NOT NULL DEFAULT 0");
            }
        };

        // Each user name gets its own database file, e.g. "activity_u1", so accounts never share
        // stored activities.
        c0.u.h.a builder = c0.p.c0.a.i(context, ActivityDatabase.class, "activity_" + userKey);

        // register the migrations on the builder
        c0.u.m.a[] migrations = new c0.u.m.a[]{mfrom5to4};
        if (builder.k == null) {
            builder.k = new HashSet<>();
        }
        for (c0.u.m.a migration : migrations) {
            // Both the start and the end version of every migration go into this set.
            builder.k.add(migration.a);
            builder.k.add(migration.b);
        }
        c0.u.h.d container = builder.j;
        for (c0.u.m.a migration : migrations) {
            int start = migration.a;
            int end = migration.b;
            // Migrations are kept by start version, then by end version. A second migration with
            // the same pair replaces the first and only logs a warning.
            TreeMap<Integer, c0.u.m.a> targetMap = container.a.get(start);
            if (targetMap == null) {
                targetMap = new TreeMap<>();
                container.a.put(start, targetMap);
            }
            c0.u.m.a existing = targetMap.get(end);
            if (existing != null) {
                Log.w("ROOM", "Overriding migration " + existing + " with " + migration);
            }
            targetMap.put(end, migration);
        }

        database = (ActivityDatabase) builder.a();

    }

    /**
     * Each of the three sections runs only if its key is present in syncJson, so a payload without
     * a key leaves that table untouched. Activities are handled before categories, and both before
     * the registration flags.
     */
    public static void storeSyncData(ActivityRepository repository, JSONObject syncJson) {
        JSONArray array;
        JSONObject obj;

        array = syncJson.optJSONArray("activities");
        if (array != null) {
            List<Activity2> activities = new ArrayList<>();
            List<Activity2> activitiesDelete = new ArrayList<>();
            int maxVersion = 0;
            String maxVersionKey = null;

            for (int i=0; i<array.length(); i++) {
                Activity2 a = null;
                int rowVersion;

                obj = array.optJSONObject(i);
                // Entries without an "id" are skipped and do not count toward the version.
                if (obj.has("id")) {
                    a = new Activity2();
                    a.id = obj.optInt("id");
                    a.categoryId = obj.optInt("activity_category_id");
                    a.name = JsonUtils.optString(obj, "name");
                    a.description = JsonUtils.optString(obj, "description");
                    a.photo = JsonUtils.optString(obj, "photo");
                    a.video = JsonUtils.optString(obj, "video");
                    a.position = obj.optInt("position");
                    a.start = obj.optInt("start");
                    a.end = obj.optInt("end");
                    a.canRegister = obj.optBoolean("can_register");
                    a.hideDates = obj.optBoolean("hideDates");
                    a.amountLimit = obj.optInt("amountLimit");
                    a.usedCounter = obj.optInt("usedCounter");
                    a.status = JsonUtils.optString(obj, "status");

                    // A missing "version" reads as 0. For row versions 3, 7 and 5, maxVersion ends
                    // at 7.
                    rowVersion = obj.optInt("version");
                    if (maxVersion < rowVersion) {
                        maxVersion = rowVersion;
                    }
                    maxVersionKey = "ACTIVITY_VERSION";
                }

                if (a != null) {
                    // Status "d" marks a row for deletion. Every other status, including an empty
                    // one, is inserted.
                    if (TextUtils.equals(a.status, "d")) {
                        activitiesDelete.add(a);
                    } else {
                        activities.add(a);
                    }
                }
            }
            // maxVersionKey is set only when at least one entry had an id, so an empty array
            // writes no version.
            if (!TextUtils.isEmpty(maxVersionKey)) {
                String configKey = "config_" + MKApp.instance.getAccountInfo().userId;
                PrefsStore db = new PrefsStore(configKey, false);

                // The key is the version name followed by the user name, e.g.
                // "ACTIVITY_VERSIONu1". The stored value only grows: a lower or equal maxVersion
                // leaves it as it is.
                if (maxVersion > db.getInt(new StringBuilder(maxVersionKey).append(MKApp.instance.getAccountInfo().userName).toString(),0)) {
                    db.putInt(new StringBuilder(maxVersionKey).append(MKApp.instance.getAccountInfo().userName).toString(),maxVersion);
                }
            }

            ActivityDao activityDao = (ActivityDao) repository.database.getActivityDao();
            Activity2[] toInsert = activities.toArray(new Activity2[0]);
            activityDao.db.b();
            activityDao.db.c();
            try {
                activityDao.insertAdapter.f(toInsert);
                activityDao.db.l();
            } finally {
                // Being in finally, g() runs even when the insert throws.
                activityDao.db.g();
            }

            // Deletions are written after the inserts, in their own try/finally block.
            ActivityDao activityDeleteDao = (ActivityDao) repository.database.getActivityDao();
            Activity2[] toDelete = activitiesDelete.toArray(new Activity2[0]);
            activityDeleteDao.db.b();
            activityDeleteDao.db.c();
            try {
                activityDeleteDao.deleteAdapter.f(toDelete);
                activityDeleteDao.db.l();
            } finally {
                activityDeleteDao.db.g();
            }
        }

        array = syncJson.optJSONArray("activity_categories");
        if (array != null) {
            List<ActivityCategory> categories = new ArrayList<>();
            List<ActivityCategory> categoriesDelete = new ArrayList<>();
            int maxVersion = 0;
            String maxVersionKey = null;

            for (int i=0; i<array.length(); i++) {
                ActivityCategory c = null;
                int rowVersion;

                obj = array.optJSONObject(i);
                if (obj.has("id")) {
                    c = new ActivityCategory();
                    c.id = obj.optInt("id");
                    c.name = JsonUtils.optString(obj, "name");
                    c.photo = JsonUtils.optString(obj, "photo");
                    c.position = obj.optInt("position");
                    c.status = JsonUtils.optString(obj, "status");

                    rowVersion = obj.optInt("version");
                    if (maxVersion < rowVersion) {
                        maxVersion = rowVersion;
                    }
                    maxVersionKey = "ACTIVITY_CATEGORY_VERSION";
                }

                if (c != null) {
                    if (TextUtils.equals(c.status, "d")) {
                        categoriesDelete.add(c);
                    } else {
                        categories.add(c);
                    }
                }
            }
            // Same version rule as for activities, under "ACTIVITY_CATEGORY_VERSION" followed by
            // the user name.
            if (!TextUtils.isEmpty(maxVersionKey)) {
                String configKey = "config_" + MKApp.instance.getAccountInfo().userId;
                PrefsStore db = new PrefsStore(configKey, false);

                if (maxVersion > db.getInt(new StringBuilder(maxVersionKey).append(MKApp.instance.getAccountInfo().userName).toString(),0)) {
                    db.putInt(new StringBuilder(maxVersionKey).append(MKApp.instance.getAccountInfo().userName).toString(),maxVersion);
                }
            }

            ActivityCategoryDao categoryDao = (ActivityCategoryDao) repository.database.getActivityCategoryDao();
            ActivityCategory[] toInsert = categories.toArray(new ActivityCategory[0]);
            categoryDao.db.b();
            categoryDao.db.c();
            try {
                categoryDao.insertAdapter.f(toInsert);
                categoryDao.db.l();
            } finally {
                categoryDao.db.g();
            }

            ActivityCategoryDao categoryDeleteDao = (ActivityCategoryDao) repository.database.getActivityCategoryDao();
            ActivityCategory[] toDelete = categoriesDelete.toArray(new ActivityCategory[0]);
            categoryDeleteDao.db.b();
            categoryDeleteDao.db.c();
            try {
                categoryDeleteDao.deleteAdapter.f(toDelete);
                categoryDeleteDao.db.l();
            } finally {
                categoryDeleteDao.db.g();
            }
        }


        // This runs after the activity inserts, so rows that arrive in the same payload already
        // exist when marked. It only sets the flag to 1. Ids with no matching row change nothing.
        array = syncJson.optJSONArray("my_activities");
        if (array != null) {
            for (int i=0; i<array.length(); i++) {
                int activityId = array.optInt(i);
                c0.x.a.b writableDb = repository.database.c_3.b();
                ContentValues values = new ContentValues();
                values.put("registered", Integer.valueOf(1));
                ((c0.x.a.f.a) writableDb).y("Activity", SQLiteDatabase.CONFLICT_IGNORE, values, "id = ?", new String[] { "" + activityId });
            }
        }
    }


    /**
     * The category version comes first in the path, then the activity version. With versions 2 and
     * 7 the URL is userApiUrl + "/2/7/activities-integrated.json" plus the language query.
     */
    public l0.e_2 fetchActivities(final ResponseListener<JSONObject> listener) {
        final String catVersionKey = "ACTIVITY_CATEGORY_VERSION";
        final String actVersionName = "ACTIVITY_VERSION";

        AccountInfo accountInfo = MKApp.instance.getAccountInfo();
        // Endpoints are refreshed before userApiUrl is read.
        accountInfo.refreshEndpoints();
        String url = accountInfo.userApiUrl
                + "/" + getConfigInt(catVersionKey)
                + "/" + getConfigInt(actVersionName)
                + "/activities-integrated.json" + buildLangQuery();
        l0.e_2 c = get2(url);
        ((l0.m0.g.e_2) c).f(new l0.f() {
            @Override
            public void a(l0.e_2 call, l0.h0_2 response) {
                JSONObject json = readJson(response);
                if (response.f()) {
                    // Data is stored before the listener is called, so the listener already sees
                    // the updated database.
                    storeSyncData(ActivityRepository.this, json);
                    deliverJson(listener, json);
                } else {
                    // The retry calls fetchActivities again, so the URL is rebuilt from the
                    // versions stored by then.
                    handleError(response, json, listener, () -> fetchActivities(listener));
                }
            }

            @Override
            public void b(l0.e_2 call, IOException e) {
                deliverFailure(listener);
            }
        });

        return c;
    }


    public void registerActivity(int activityId, ResponseListener<JSONObject> listener) {
        AccountInfo accountInfo = MKApp.instance.getAccountInfo();
        accountInfo.refreshEndpoints();
        String url = accountInfo.userUrl
                + "/activity/register.json"
                + buildLangQuery();

        JSONObject requestBody = new JSONObject();
        JSONArray array = new JSONArray();
        array.put(activityId);
        try {
            // The id list goes in as a string, not as a JSON array. For id 42 the body is
            // {"activities":"[42]"}.
            requestBody.put("activities", array.toString());
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        l0.e_2 c = postJson(url, requestBody);
        ((l0.m0.g.e_2) c).f(new l0.f() {
            @Override
            public void a(l0.e_2 call, l0.h0_2 response) {
                JSONObject json = readJson(response);
                if (response.f()) {
                    // A successful response goes through storeSyncData, so any activity sections
                    // it carries are stored like a fetch.
                    storeSyncData(ActivityRepository.this, json);
                    deliverJson(listener, json);
                } else {
                    handleError(response, json, listener, () -> registerActivity(activityId, listener));
                }
            }

            @Override
            public void b(l0.e_2 call, IOException e) {
                deliverFailure(listener);
            }
        });
    }

}
