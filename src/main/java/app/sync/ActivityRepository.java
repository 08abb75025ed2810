/*
 * Keeps a per-user Room database of activities and activity categories in step with a server.
 * fetchActivities and registerActivity send HTTP requests through the inherited client, and a
 * successful JSON reply from either goes to storeSyncData before the listener sees it.
 * storeSyncData upserts or deletes rows from the "activities" and "activity_categories" arrays and
 * raises a per-language version number in account preferences. It then marks the ids in
 * "my_activities" as registered. The database field is built in the constructor, so every sync
 * call works against the file of the user given there.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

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
 * Repository that shares its HTTP plumbing with ApiClient and owns one Room database per user
 * name.
 */
public class ActivityRepository extends ApiClient {

    /**
     * Room database held by this repository; storeSyncData reaches it through its repository
     * argument rather than through this.
     */
    public final ActivityDatabase database;
    /**
     * User name from the constructor, used only to pick the database file, so different names get
     * different files.
     */
    public final String userKey;

    /**
     * Builds, but does not query, the Room database; Room opens the file and runs any matching
     * migration on first access.
     */
    public ActivityRepository(Context context, String userName) {
        super(context);

        userKey = userName;

        // adds the hideDates column and resets the stored activity version
        Migration mfrom5to4 = new Migration(4, 5) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                // Existing rows get hideDates 0 from the column default, and the stored activity
                // version is cleared in the same migration step that adds the column.
                clearConfig("ACTIVITY_VERSION");
                database.execSQL("ALTER TABLE Activity ADD COLUMN hideDates INTEGER NOT NULL DEFAULT 0");
            }
        };

        // File name is "activity_" plus the user key, e.g. "activity_u1" for user key "u1".
        RoomDatabase.Builder<ActivityDatabase> builder = Room.databaseBuilder(context, ActivityDatabase.class, "activity_" + userKey);

        // register the migrations on the builder
        Migration[] migrations = new Migration[]{mfrom5to4};
        builder.addMigrations(migrations);

        database = builder.build();

    }

    /**
     * Each of the three arrays is optional: a missing key skips its whole section, and the
     * sections run in a fixed order, activities, then categories, then registrations.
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
                // Entries without an "id" produce no entity and do not count toward the version.
                if (obj.has("id")) {
                    a = new Activity2();
                    a.id = obj.optInt("id");
                    a.categoryId = obj.optInt("activity_category_id");
                    a.name = AppUtils.optString(obj, "name");
                    a.description = AppUtils.optString(obj, "description");
                    a.photo = AppUtils.optString(obj, "photo");
                    a.video = AppUtils.optString(obj, "video");
                    a.position = obj.optInt("position");
                    a.start = obj.optInt("start");
                    a.end = obj.optInt("end");
                    a.canRegister = obj.optBoolean("can_register");
                    a.hideDates = obj.optBoolean("hideDates");
                    a.amountLimit = obj.optInt("amountLimit");
                    a.usedCounter = obj.optInt("usedCounter");
                    // The server status lands in detail; the value "d" marks a row for deletion
                    // instead of insertion.
                    a.detail = AppUtils.optString(obj, "status");

                    // Tracks the highest version in the batch, e.g. versions 3, 7, 5 leave
                    // maxVersion at 7.
                    rowVersion = obj.optInt("version");
                    if (maxVersion < rowVersion) {
                        maxVersion = rowVersion;
                    }
                    // Set only when at least one entry had an id, so an empty array writes no
                    // version.
                    maxVersionKey = "ACTIVITY_VERSION";
                }

                if (a != null) {
                    if (TextUtils.equals(a.detail, "d")) {
                        activitiesDelete.add(a);
                    } else {
                        activities.add(a);
                    }
                }
            }
            if (!TextUtils.isEmpty(maxVersionKey)) {
                String configKey = "config_" + MKApp.instance.getAccountInfo().slug;
                PrefsStore db = new PrefsStore(configKey, false);

                // Preference key is the version key plus the language, e.g. "ACTIVITY_VERSIONen"
                // for language "en"; the stored value is only ever raised, and with a default of 0
                // a batch whose top version is 0 writes nothing.
                if (maxVersion > db.getInt(new StringBuilder(maxVersionKey).append(MKApp.instance.getAccountInfo().language).toString(),0)) {
                    db.putInt(new StringBuilder(maxVersionKey).append(MKApp.instance.getAccountInfo().language).toString(),maxVersion);
                }
            }

            ActivityDao activityDao = (ActivityDao) repository.database.getActivityDao();
            Activity2[] toInsert = activities.toArray(new Activity2[0]);
            // Room's guard that this blocking transaction is not started inside a suspending
            // transaction.
            activityDao.__db.assertNotSuspendingTransaction();
            activityDao.__db.beginTransaction();
            try {
                // Whether an existing id is replaced or kept depends on the conflict strategy of
                // the DAO's insertion adapter.
                activityDao.__insertionAdapterOfActivity.insert(toInsert);
                activityDao.__db.setTransactionSuccessful();
            } finally {
                // Being in finally, endTransaction() runs even when the insert throws.
                activityDao.__db.endTransaction();
            }

            ActivityDao activityDeleteDao = (ActivityDao) repository.database.getActivityDao();
            Activity2[] toDelete = activitiesDelete.toArray(new Activity2[0]);
            activityDeleteDao.__db.assertNotSuspendingTransaction();
            activityDeleteDao.__db.beginTransaction();
            try {
                // Deletes run in their own transaction after the inserts commit, so a failure here
                // leaves the inserted rows in place; an empty array changes nothing.
                activityDeleteDao.__deletionAdapterOfActivity.handleMultiple(toDelete);
                activityDeleteDao.__db.setTransactionSuccessful();
            } finally {
                activityDeleteDao.__db.endTransaction();
            }
        }

        // Categories follow the same pattern as activities, with the status carried in note.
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
                    c.name = AppUtils.optString(obj, "name");
                    c.photo = AppUtils.optString(obj, "photo");
                    c.position = obj.optInt("position");
                    c.note = AppUtils.optString(obj, "status");

                    rowVersion = obj.optInt("version");
                    if (maxVersion < rowVersion) {
                        maxVersion = rowVersion;
                    }
                    // Category versions go under a separate key, so activity and category versions
                    // advance independently.
                    maxVersionKey = "ACTIVITY_CATEGORY_VERSION";
                }

                if (c != null) {
                    if (TextUtils.equals(c.note, "d")) {
                        categoriesDelete.add(c);
                    } else {
                        categories.add(c);
                    }
                }
            }
            if (!TextUtils.isEmpty(maxVersionKey)) {
                String configKey = "config_" + MKApp.instance.getAccountInfo().slug;
                PrefsStore db = new PrefsStore(configKey, false);

                if (maxVersion > db.getInt(new StringBuilder(maxVersionKey).append(MKApp.instance.getAccountInfo().language).toString(),0)) {
                    db.putInt(new StringBuilder(maxVersionKey).append(MKApp.instance.getAccountInfo().language).toString(),maxVersion);
                }
            }

            ActivityCategoryDao categoryDao = (ActivityCategoryDao) repository.database.getActivityCategoryDao();
            ActivityCategory[] toInsert = categories.toArray(new ActivityCategory[0]);
            categoryDao.__db.assertNotSuspendingTransaction();
            categoryDao.__db.beginTransaction();
            try {
                categoryDao.__insertionAdapterOfActivityCategory.insert(toInsert);
                categoryDao.__db.setTransactionSuccessful();
            } finally {
                categoryDao.__db.endTransaction();
            }

            ActivityCategoryDao categoryDeleteDao = (ActivityCategoryDao) repository.database.getActivityCategoryDao();
            ActivityCategory[] toDelete = categoriesDelete.toArray(new ActivityCategory[0]);
            categoryDeleteDao.__db.assertNotSuspendingTransaction();
            categoryDeleteDao.__db.beginTransaction();
            try {
                categoryDeleteDao.__deletionAdapterOfActivityCategory.handleMultiple(toDelete);
                categoryDeleteDao.__db.setTransactionSuccessful();
            } finally {
                categoryDeleteDao.__db.endTransaction();
            }
        }


        // Runs after the activity inserts so that rows arriving in the same payload can already be
        // marked registered.
        array = syncJson.optJSONArray("my_activities");
        if (array != null) {
            for (int i=0; i<array.length(); i++) {
                // Each id is updated on its own, outside any transaction; ids absent from the list
                // keep whatever registered value they had, since this only ever sets 1.
                int activityId = array.optInt(i);
                SupportSQLiteDatabase writableDb = repository.database.getOpenHelper().getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("registered", Integer.valueOf(1));
                // Updates by primary key, e.g. id 42 gives the argument "42"; an id with no row
                // changes nothing.
                writableDb.update("Activity", SQLiteDatabase.CONFLICT_IGNORE, values, "id = ?", new String[] { "" + activityId });
            }
        }
    }


    /**
     * Runs the request asynchronously and returns the Call so the caller can cancel it; the
     * listener hears the result from the OkHttp callback thread.
     */
    public okhttp3.Call fetchActivities(final ResponseListener<JSONObject> listener) {
        final String catVersionKey = "ACTIVITY_CATEGORY_VERSION";
        final String actVersionName = "ACTIVITY_VERSION";

        ApiEndpoints accountInfo = MKApp.instance.getAccountInfo();
        // Endpoints are refreshed before userApiUrl is read, so the URL uses the current values.
        accountInfo.refreshEndpoints();
        // Category version comes before activity version, e.g. versions 3 and 7 give userApiUrl +
        // "/3/7/activities-integrated.json" plus the language query.
        String url = accountInfo.userApiUrl
                + "/" + getConfigInt(catVersionKey)
                + "/" + getConfigInt(actVersionName)
                + "/activities-integrated.json" + buildLangQuery();
        okhttp3.Call c = get(url);
        c.enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                // The body is read before checking the status because the error path also receives
                // the parsed JSON.
                JSONObject json = readJson(response);
                if (response.isSuccessful()) {
                    // Stores first so the listener is notified only after the database reflects
                    // the reply.
                    storeSyncData(ActivityRepository.this, json);
                    deliverJson(listener, json);
                } else {
                    // The lambda reissues the same fetch, letting handleError repeat the request
                    // after dealing with the error.
                    handleError(response, json, listener, () -> fetchActivities(listener));
                }
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                deliverFailure(listener);
            }
        });

        return c;
    }


    /**
     * Unlike fetchActivities, returns nothing, so the request cannot be cancelled by the caller.
     */
    public void registerActivity(int activityId, ResponseListener<JSONObject> listener) {
        ApiEndpoints accountInfo = MKApp.instance.getAccountInfo();
        accountInfo.refreshEndpoints();
        String url = accountInfo.userUrl
                + "/activity/register.json"
                + buildLangQuery();

        JSONObject requestBody = new JSONObject();
        JSONArray array = new JSONArray();
        array.put(activityId);
        try {
            // The id list is sent as a JSON string, e.g. "[42]", not as a nested array.
            requestBody.put("activities", array.toString());
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        okhttp3.Call c = postJson(url, requestBody);
        c.enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                JSONObject json = readJson(response);
                if (response.isSuccessful()) {
                    // The reply goes through storeSyncData, so a "my_activities" list in it marks
                    // the new registration locally.
                    storeSyncData(ActivityRepository.this, json);
                    deliverJson(listener, json);
                } else {
                    handleError(response, json, listener, () -> registerActivity(activityId, listener));
                }
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // Network failures report only the failure and do not retry.
                deliverFailure(listener);
            }
        });
    }

}
