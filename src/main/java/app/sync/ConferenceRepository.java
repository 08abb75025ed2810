/*
 * Keeps a local SQLite copy of conference groups and their conferences, fills it from a group
 * endpoint over HTTP, and tracks which group and conference are active. fetchGroup downloads a
 * group and merges it into the groups table. It then rebuilds that group's conference rows and
 * clears cached user data for conferences that vanished, forcing a logout when the signed-in
 * conference is among them. The active group and the active conference each live as a single row
 * in their own table, mirrored in the activeGroup and activeConference fields; the conference is
 * also mirrored in two preference keys. The inner helper owns the schema and the cursor-to-model
 * mapping that every query goes through, while the static methods read and write app-wide settings
 * through MKApp.
 */
package app.sync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.auth.UserService;
import app.model.Conference;
import app.model.ConferenceGroup;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.elnobex.mkonferencja.MKApp;
import pl.elnobex.mkonferencja.manager.PushMessagingService;

/**
 * Service for loading (and storing) group and conference data.
 * Data is stored in internal <code>groups.sqlite</code> database.
 * Public static methods allow querying and storing active group data
 */
@SuppressLint("SimpleDateFormat")
public class ConferenceRepository extends ApiClient
{
    /**
     * Opens groups.sqlite; every table read and write in this class goes through it, including the
     * static helper methods that take it as an argument.
     */
    public final GroupsDatabaseHelper dbHelper;
    public static final String PREF_NAME = "groupManager";
    /**
     * In-memory cache of the active group; getActiveGroup reloads it from the join of groups and
     * active_groups when it is null or its slug is empty, and deleteGroup and clearActive(true)
     * reset it.
     */
    public ConferenceGroup activeGroup = null;
    /**
     * In-memory cache of the active conference, loaded lazily by getActiveConference and refreshed
     * by setActiveConference; it is cleared together with the activeSlug and activeMode
     * preferences.
     */
    public Conference activeConference = null;
    /**
     * Holds the activeSlug and activeMode keys written by setActiveConference and removed by
     * clearActivePrefs.
     */
    public final PrefsStore preferences;
    /**
     * Produces today's date in the same yyyy-MM-dd shape as stored startDate values, so
     * queryConferencesForGroup can compare them as strings.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Only the preference store and the database helper are built here; SQLiteOpenHelper does not
     * open the file until its first get*Database call.
     */
    public ConferenceRepository(final @NonNull Context ctx) {
        super(ctx);
        preferences = new PrefsStore(PREF_NAME, false);
        dbHelper = new GroupsDatabaseHelper(ctx);
    }
    
    /**
     * Records the active group in app settings rather than in this repository's active_groups
     * table, then reconfigures account info with the conference slug, or with null when no
     * conference is given.
     */
    public static void setActiveGroup(final Context context, final String guid, final @Nullable Conference conference) {

        MKApp.instance.getSettings().setActiveGroupGuid(guid);
        MKApp.instance.getAccountInfo().configure(context, guid, conference != null ? conference.slug : null);
    }

    /**
     * Shorthand for activeGroupGuid(true), the dash-free form of the GUID.
     */
    public static String activeGroupGuidPlain() {
        return activeGroupGuid(true);
    }

    /**
     * Reads the active group from app settings, not from active_groups. With plain set, dashes are
     * stripped, so "ab-cd-ef" becomes "abcdef"; when no group is active the result is an empty
     * string.
     */
    public static String activeGroupGuid(final boolean plain) {
        final ConferenceGroup active = MKApp.instance.getSettings().getActiveGroup();
        if (active != null)
        {
            if (plain) {
                return active.guid.replace("-", "");
            }
            return active.guid;
        }
        else
        {
            return "";
        }
    }

    /**
     * Fetch conference group with specified GUID including list of its conferences from API
     * @param _groupGuid - conference group GUID; dash separators are removed for the request
     * @param callback - notified about the result
     */
    @NonNull
    public Call fetchGroup(final @NonNull String _groupGuid, final @NonNull ErrorCallback callback) {

        // The stripped form is used only in the URL. Every database key and settings lookup below
        // uses the original _groupGuid, so stored rows keep whatever dash format the caller
        // passed.
        final String groupGuid;
        if (_groupGuid.contains("-"))
            groupGuid = _groupGuid.replace("-", "");
        else
            groupGuid = _groupGuid;

        // The URL is built from a base taken from the kikeevents.server system property (or a
        // built-in default), then /api/, the current apiVersion, the guid and
        // conference-group.json, with the device language as lang. Because apiVersion is read at
        // call time, changing it before a re-fetch changes the path.
        final Call call = get(System.getProperty("kikeevents.server", "https://conference-api.example") + "/api/" + MKApp.instance.getAccountInfo().apiVersion + "/" + groupGuid + "/conference-group.json?lang=" + Locale.getDefault().getLanguage());

        // The request runs asynchronously, and OkHttp invokes both callbacks on its worker thread,
        // so the SQLite work below happens off the main thread; the returned Call lets the caller
        // cancel it.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final @NonNull Call call, final @NonNull IOException e) {
                deliverFailure(callback);
            }

            @Override
            public void onResponse(final @NonNull Call call, final @NonNull Response response) {
                // The body is parsed before the status check, so the success path and handleError
                // both receive the same JSON object.
                final JSONObject resObj = readJson(response);
                if (response.isSuccessful()) {

                    // Everything about the group, including its conferences array, is nested under
                    // conference_group.
                    JSONObject json = resObj.optJSONObject("conference_group");

                    final String slug = AppUtils.optString(json, "slug");

                    // On each successful response the device subscribes to a push topic named
                    // after the group slug, before the 204 check decides anything else.
                    if (!TextUtils.isEmpty(slug)) {
                        PushMessagingService.Companion.subscribeToTopic(slug);
                    }

                    // A 204 still counts as successful and is treated as the group having no
                    // conferences any more. Every conference of this group known to settings loses
                    // its cached user data, and the group's conference rows are removed.
                    if (response.code() == 204)
                    {
                        final ArrayList<Conference> conferences = MKApp.instance.getSettings().getConferencesForGroup(_groupGuid);
                        for (final Conference _c : conferences)
                        {
                            final String conferenceSlug = _c.slug;
                            MKApp.instance.getUserData().clearCachesFor(conferenceSlug);
                            // If the account is signed in to one of the dropped conferences, the
                            // app state is reset and the account slug is cleared, so nothing keeps
                            // pointing at it.
                            if (TextUtils.equals(MKApp.instance.getAccountInfo().slug, conferenceSlug)) {
                                //force logout
                                MKApp.instance.resetState(false);
                                MKApp.instance.getAccountInfo().slug = null;
                            }
                        }

                        GroupsDatabaseHelper.deleteConferencesForGroup(dbHelper, _groupGuid);
                        deliverEmpty(callback);
                    }
                    else
                    {
                        // parseGroup returns null only when conference_group is missing, which is
                        // reported as a failure with nothing written.
                        final ConferenceGroup conferenceGroup = parseGroup(json, _groupGuid);
                        if (conferenceGroup == null)
                        {
                            deliverFailure(callback);
                            return;
                        }

                        // a group without a name does not overwrite a stored name
                        if (TextUtils.isEmpty(conferenceGroup.name))
                        {
                            // guid is the primary key, so the loop reads at most one row; oldGroup
                            // stays null when the group was never stored.
                            ConferenceGroup oldGroup = null;
                            final Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM groups WHERE guid = ?", new String[] { _groupGuid });
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast())
                            {
                                oldGroup = dbHelper.readGroup(cursor);
                                cursor.moveToNext();
                            }
                            cursor.close();

                            if (oldGroup != null)
                            {
                                final String oldGroupName = oldGroup.name;
                                // Only a non-empty stored name is carried over. The group is saved
                                // in every branch, so all other fetched fields replace the stored
                                // ones.
                                if (oldGroupName != null && !oldGroupName.isEmpty())
                                {
                                    conferenceGroup.name = oldGroupName;
                                }
                                GroupsDatabaseHelper.saveGroup(dbHelper, conferenceGroup);
                            }
                            else
                            {
                                GroupsDatabaseHelper.saveGroup(dbHelper, conferenceGroup);
                            }
                        }
                        else
                        {
                            GroupsDatabaseHelper.saveGroup(dbHelper, conferenceGroup);
                        }

                        // Taken from app settings before the delete below, so conferences missing
                        // from the new response can be detected afterwards.
                        final ArrayList<Conference> prevConferences = MKApp.instance.getSettings().getConferencesForGroup(_groupGuid);
                        final ArrayList<Conference> conferences = new ArrayList<>();
                        // The group's conference rows are wiped first and rebuilt from the
                        // response. A conference the server no longer lists therefore disappears
                        // from the table, and a response without a conferences key leaves the
                        // group with none.
                        GroupsDatabaseHelper.deleteConferencesForGroup(dbHelper, _groupGuid);

                        // Three outcomes follow. A conferences key rebuilds the list. A missing
                        // key on a secured group (securityMode not 0) hands over to the credential
                        // path. A missing key on an open group just reports success, with the list
                        // now empty.
                        if (json.has("conferences"))
                        {
                            JSONArray items = json.optJSONArray("conferences");
                            if (items != null)
                            {
                                for (int i = 0; i < items.length(); i++)
                                {
                                    final JSONObject conferenceJsn = items.optJSONObject(i);
                                    //parse conference json and add to list
                                    final Conference conference = parseConference(conferenceJsn, _groupGuid);

                                    // The writable handle is requested on each pass;
                                    // SQLiteOpenHelper keeps one open database, so each request
                                    // returns the same handle.
                                    final SQLiteDatabase db = dbHelper.getWritableDatabase();

                                    final ContentValues values = new ContentValues();
                                    values.put("groupGuid", conference.groupGuid);
                                    values.put("slug", conference.slug);
                                    values.put("name", conference.name);
                                    values.put("startDate", conference.startDate);
                                    values.put("endDate", conference.endDate);
                                    values.put("photo", conference.photo);
                                    values.put("city", conference.city);
                                    values.put("terms", conference.terms);
                                    values.put("termsLabel", conference.termsLabel);
                                    values.put("splash480", conference.splash480);
                                    values.put("splash640", conference.splash640);
                                    values.put("splash750", conference.splash750);
                                    values.put("splash1242", conference.splash1242);
                                    values.put("securityMode", conference.securityMode);
                                    // SQLite has no boolean type, so the flag is stored as 1 or 0,
                                    // and readConference turns it back with == 1.
                                    values.put("canRegister", conference.canRegister ? 1 : 0);
                                    values.put("registerType", conference.registerType);
                                    values.put("securedByCode", conference.securedByCode);
                                    values.put("splash1242Tall", conference.splash1242Tall);

                                    // replace() keys on (slug, groupGuid). Two entries with the
                                    // same slug in one response therefore collapse to one row, the
                                    // last one, while both still go into the in-memory list.
                                    db.replace("conferences", null, values);

                                    conferences.add(conference);
                                }
                            }

                            // Every previously known conference whose slug is absent from the new
                            // list gets the same cleanup as the 204 case. For example, previous
                            // slugs a, b, c and new slugs a, c leave only b to be cleared, and the
                            // user is logged out only if b is the account's current slug.
                            for (final Conference _c : prevConferences)
                            {
                                boolean found = false;
                                // The inner loop stops at the first matching slug;
                                // TextUtils.equals also counts two null slugs as equal.
                                for (final Conference _nc : conferences) {
                                    if (TextUtils.equals(_c.slug, _nc.slug)) {
                                        found = true;
                                    }

                                    if (found) break;
                                }

                                if (!found)
                                {
                                    final String conferenceSlug = _c.slug;
                                    MKApp.instance.getUserData().clearCachesFor(conferenceSlug);
                                    if (TextUtils.equals(MKApp.instance.getAccountInfo().slug, conferenceSlug)) {
                                        //force logout
                                        MKApp.instance.resetState(false);
                                        MKApp.instance.getAccountInfo().slug = null;
                                    }
                                }
                            }
                        }
                        else if (conferenceGroup.securityMode != 0) {

                            // For a secured group without a conferences list, a logged-in user has
                            // the account API version switched to 1/secured. fetchGroup then runs
                            // again with the same guid and callback, so the retry uses the secured
                            // path and reports through the original callback.
                            final UserService userService = new UserService(appContext);
                            boolean isUserLoggedIn = userService.isLoggedIn();
                            if (isUserLoggedIn) {
                                MKApp.instance.getAccountInfo().apiVersion = "1/secured";

                                //get v1 group
                                fetchGroup(_groupGuid, callback);
                            } else {
                                // Without a login, the parsed group is posted on the main thread
                                // to onError(ConferenceGroup), so the caller can check
                                // credentials. The return skips deliverEmpty, leaving that as the
                                // callback's only outcome here.
                                mainHandler.post(() -> callback.onError(conferenceGroup)); //pass group to check credentials
                            }
                            return;
                        }

                        // Reached both after rebuilding the list and for an open group with no
                        // conferences key.
                        deliverEmpty(callback);
                    }
                }
                else
                {
                    // Non-success statuses go to handleError with the parsed body, along with an
                    // OwnerLookupTask bound to the same guid and callback.
                    ConferenceRepository.this.handleError(response, resObj, callback, new OwnerLookupTask(ConferenceRepository.this, _groupGuid, callback));
                }
            }
        });

        // Returned at once, before either callback has run.
        return call;
    }

    /**
     * Clears only the active-conference row and its preferences; the active group row stays.
     */
    public void clearActiveConference() {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("active_conferences", null, null);

        activeConference = null;
        clearActivePrefs();
    }

    /**
     * Removes the group, its conferences and any active markers for it. The cached fields are
     * cleared unconditionally, so the next getter call reloads whatever active rows remain in the
     * tables.
     */
    public void deleteGroup(final @NonNull String groupGuid) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("groups", "guid = ?", new String[] { groupGuid });
        db.delete("conferences", "groupGuid = ?", new String[] { groupGuid });
        db.delete("active_groups", "guid = ?", new String[] { groupGuid });
        db.delete("active_conferences", "groupGuid = ?", new String[] { groupGuid });

        activeGroup = null;
        activeConference = null;
        clearActivePrefs();
    }

    /**
     * active_conferences is emptied before the insert, so it holds at most one row; the table has
     * no key, so replace acts as a plain insert here.
     */
    public void setActiveConference(final @NonNull String groupGuid, final @NonNull String conferenceSlug) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("active_conferences", null, null);

        final ContentValues values = new ContentValues();
        values.put("active", 1);
        values.put("groupGuid", groupGuid);
        values.put("slug", conferenceSlug);
        db.replace("active_conferences", null, values);

        // The cache is reloaded through the join, so it becomes null when no conferences row
        // matches both the slug and the group; in that case the preferences keep their earlier
        // values.
        activeConference = GroupsDatabaseHelper.queryActiveConference(dbHelper);

        if (activeConference != null) {
            preferences.putString("activeSlug", activeConference.slug);
            preferences.putInt("activeMode", activeConference.securityMode);
        }
    }

    /**
     * Uses the same single-row pattern for active_groups; activeGroup becomes null when the guid
     * has no row in groups.
     */
    public void setActiveGroupGuid(final @NonNull String groupGuid) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("active_groups", null, null);

        final ContentValues values = new ContentValues();
        values.put("active", 1);
        values.put("guid", groupGuid);
        db.replace("active_groups", null, values);

        activeGroup = GroupsDatabaseHelper.queryActiveGroup(dbHelper);
    }

    public void refreshGroups(final boolean force, final ArrayList<ConferenceGroup> groups)
    {
        // A one-element array lets the anonymous callbacks increment a shared count. Only
        // onSuccess and skipped groups count. The broadcast is sent once the count reaches groups.size(), and
        // failures or credential requests never add to it.
        final int[] counter = new int[]{0};
        for (int i = 0; i < groups.size(); i++)
        {
            final ConferenceGroup group = groups.get(i);
            // A group is fetched when its stored timestamp is more than 30 minutes old (1000*60*30
            // = 1,800,000 ms) or when force is set. With force false, a group refreshed 10 minutes
            // ago is skipped and counted immediately.
            if (System.currentTimeMillis() - group.lastTimestamp > 1000 * 60 * 30 || force) //30min
            {
                fetchGroup(group.guid, new ErrorCallback() {
                    @Override
                    public void onError(final ConferenceGroup group) {

                    }

                    @Override
                    public void onSuccess(final JSONObject jsonObject) {
                        // The broadcast is sent only from onSuccess, so if every group is skipped
                        // as fresh, the count reaches the total without any broadcast. With three
                        // groups, one skipped and two fetched, it goes out on the second success.
                        counter[0]++;
                        if (counter[0] >= groups.size())
                        {
                            final Intent intent = new Intent("ACTION_REFRESH_GROUPS");
                            // Sent through LocalBroadcastManager, so only receivers registered
                            // inside this app process see ACTION_REFRESH_GROUPS.
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onError(final @NonNull ApiResponse response) {

                    }
                });
            }
            else
            {
                counter[0]++;
            }
        }
    }

    /**
     * Returns null only for a null object. Explicit defaults fill missing fields: can_register
     * true, security_mode and register_type 0, reset_password_by_sms false. splash1242Tall reads
     * the splash1242ios key, and lastTimestamp is stamped with the current time, which
     * refreshGroups compares against its 30-minute window.
     */
    private static ConferenceGroup parseGroup(JSONObject json, String guid)
    {
        ConferenceGroup group = null;
        if (json != null)
        {
            group = new ConferenceGroup();
            group.guid = guid;
            group.slug = AppUtils.optString(json, "slug");
            group.name = AppUtils.optString(json, "name");
            group.canRegister = json.optBoolean("can_register", true);
            group.securityMode = json.optInt("security_mode", 0);
            group.registerType = json.optInt("register_type", 0);
            group.privacyPolicy = AppUtils.optString(json, "privacy_policy");
            group.resetPasswordBySms = json.optBoolean("reset_password_by_sms", false);
            group.androidVersionRequired = AppUtils.optString(json, "android_version_required");
            group.androidVersionRecommended = AppUtils.optString(json, "android_version_recommended");
            group.colorPrimary = AppUtils.optString(json, "color_primary");
            group.colorPrimaryDark = AppUtils.optString(json, "color_primary_dark");
            group.colorPrimaryText = AppUtils.optString(json, "color_primary_text");
            group.colorSecondaryText = AppUtils.optString(json, "color_secondary_text");
            group.colorAccent = AppUtils.optString(json, "color_accent");
            group.splash480 = AppUtils.optString(json, "splash480");
            group.splash640 = AppUtils.optString(json, "splash640");
            group.splash750 = AppUtils.optString(json, "splash750");
            group.splash1242 = AppUtils.optString(json, "splash1242");
            group.splash1242Tall = AppUtils.optString(json, "splash1242ios");
            group.rodoPolicy = AppUtils.optString(json, "rodoPolicy");
            group.mmRodoPolicy = AppUtils.optString(json, "mmRodoPolicy");
            group.terms = AppUtils.optString(json, "terms");
            group.termsLabel = AppUtils.optString(json, "termsLabel");
            group.lastTimestamp = System.currentTimeMillis();
        }
        return group;
    }

    /**
     * Numeric and boolean fields use the org.json defaults: security_mode and register_type 0,
     * can_register and needGeneralPassword false. needGeneralPassword maps to securedByCode and
     * splash1242ios to splash1242Tall. groupGuid comes from the argument, not from the JSON.
     */
    private Conference parseConference(JSONObject json, String groupGuid)
    {
        final Conference conference = new Conference();
        conference.name = AppUtils.optString(json, "name");
        conference.slug = AppUtils.optString(json, "slug");
        conference.startDate = AppUtils.optString(json, "startDate");
        conference.endDate = AppUtils.optString(json, "endDate");
        conference.photo = AppUtils.optString(json, "photo");
        conference.city = AppUtils.optString(json, "city");
        conference.terms = AppUtils.optString(json, "terms");
        conference.termsLabel = AppUtils.optString(json, "termsLabel");

        conference.splash480 = AppUtils.optString(json, "splash480");
        conference.splash640 = AppUtils.optString(json, "splash640");
        conference.splash750 = AppUtils.optString(json, "splash750");
        conference.splash1242 = AppUtils.optString(json, "splash1242");
        conference.splash1242Tall = AppUtils.optString(json, "splash1242ios");

        conference.securityMode = json.optInt("security_mode");
        conference.canRegister = json.optBoolean("can_register");
        conference.registerType = json.optInt("register_type");

        conference.securedByCode = json.optBoolean("needGeneralPassword");
        conference.groupGuid = groupGuid;
        return conference;
    }

    /**
     * active_conferences and init_conferences are always emptied. Only when the flag is true are
     * active_groups and the cached active group cleared too, so clearActive(false) keeps the
     * active group.
     */
    public void clearActive(final boolean onlyConferences) {

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("active_conferences", null, null);
        if (onlyConferences)
            db.delete("active_groups", null, null);
        db.delete("init_conferences", null, null);

        if (onlyConferences) {
            activeGroup = null;
        }
        activeConference = null;

        clearActivePrefs();
    }

    /**
     * Drops the active conference and the pending init entries; the active group stays.
     */
    public void clearData() {
        clearActive(false);
    }

    /**
     * Removes exactly the two keys that setActiveConference writes.
     */
    public final void clearActivePrefs()
    {
        preferences.remove("activeSlug");
        preferences.remove("activeMode");
    }

    /**
     * Loads once from the database; later calls return the cached object until a setter or clear
     * method replaces it or sets it to null.
     */
    public Conference getActiveConference()
    {
        if (activeConference == null) {
            activeConference = GroupsDatabaseHelper.queryActiveConference(dbHelper);
        }
        return activeConference;
    }

    /**
     * Also reloads when the cached group has an empty slug, so such a group is re-read from the
     * database on every call.
     */
    public ConferenceGroup getActiveGroup()
    {
        if (activeGroup == null || TextUtils.isEmpty(activeGroup.slug)) {
            activeGroup = GroupsDatabaseHelper.queryActiveGroup(dbHelper);
        }
        return activeGroup;
    }

    public ArrayList<Conference> getAllConferences()
    {
        // The left join keeps conferences without an init_conferences row. The joined columns come
        // after the conference columns, which readConference's fixed indexes rely on.
        String query = "SELECT * FROM conferences LEFT JOIN init_conferences ON conferences.slug = init_conferences.islug AND conferences.groupGuid = init_conferences.igroupGuid";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        ArrayList<Conference> list = new ArrayList<>();
        while(!cursor.isAfterLast())
        {
            Conference conference = dbHelper.readConference(cursor);
            list.add(conference);
            cursor.moveToNext();
        }

        cursor.close();
        return list;
    }

    /**
     * A null or empty slug returns null without a query. In SQLite, LIKE on a plain slug matches
     * ASCII letters case-insensitively, and % or _ in the slug act as wildcards; LIMIT 1 yields
     * the first row SQLite returns.
     */
    public Conference findConferenceBySlug(String slug)
    {
        Conference conference = null;
        if (TextUtils.isEmpty(slug)) return null;

        final String query = "SELECT * FROM conferences LEFT JOIN init_conferences ON conferences.slug = init_conferences.islug AND conferences.groupGuid = init_conferences.igroupGuid WHERE slug LIKE ? LIMIT 1";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[] { slug });
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            conference = dbHelper.readConference(cursor);
            cursor.moveToNext();
        }

        cursor.close();
        return conference;
    }

    /**
     * Passes order 0 and includePast true, giving all of the group's conferences with the newest
     * start date first.
     */
    public ArrayList<Conference> getConferencesForGroup(final String groupGuid)
    {
        return GroupsDatabaseHelper.queryConferencesForGroup(dbHelper, groupGuid, 0, true);
    }

    /**
     * Returned sorted by name, via queryAllGroups.
     */
    public ArrayList<ConferenceGroup> getAllGroups()
    {
        return GroupsDatabaseHelper.queryAllGroups(dbHelper);
    }

    /**
     * Inner class storing the following data:
     * <ol>
     *     <li>List of user's groups</li>
     *     <li>List of user's conferences</li>
     *     <li>Active group and active conference</li>
     * </ol>
     */
    public class GroupsDatabaseHelper extends SQLiteOpenHelper
    {
        /**
         * Version 6 is the schema onCreate builds; a database at an earlier version goes through
         * onUpgrade instead.
         */
        public GroupsDatabaseHelper(Context context) {
            super(context, "groups.sqlite", null, 6);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // This column order fixes the indexes readGroup uses, for example lastTimestampGroup
            // at 15 and splash1242Tall at 24.
            String CREATE_GROUPS_TABLE = "CREATE TABLE 'groups' ('guid' text PRIMARY KEY, " +
                    "'slug' text, " +
                    "'name' text, " +
                    "'securityMode' integer, " +
                    "'canRegister' integer, " +
                    "'registerType' integer, " +
                    "'privacyPolicy' text, " +
                    "'resetPasswordBySms' integer, " +
                    "'androidVersionRequired' text, " +
                    "'androidVersionRecommended' text, " +
                    "'colorPrimary' text, " +
                    "'colorPrimaryDark' text, " +
                    "'colorPrimaryText' text, " +
                    "'colorSecondaryText' text, " +
                    "'colorAccent' text, " +
                    "'lastTimestampGroup' integer, " +
                    "'splash480' text, " +
                    "'splash640' text, " +
                    "'splash750' text, " +
                    "'splash1242' text, " +
                    "'rodoPolicy' text, " +
                    "'mmRodoPolicy' text, " +
                    "'terms' text, " +
                    "'termsLabel' text, " +
                    "'splash1242Tall' text );";

            // slug and groupGuid together form the key, so the same slug may exist under different
            // groups; readConference depends on this column order.
            String CREATE_CONFERENCES_TABLE = "CREATE TABLE 'conferences' ('slug' text, " +
                    "'groupGuid' text, " +
                    "'name' text, " +
                    "'startDate' text, " +
                    "'endDate' text, " +
                    "'photo' text, " +
                    "'city' text, " +
                    "'securityMode' integer, " +
                    "'canRegister' integer, " +
                    "'registerType' integer, " +
                    "'terms' text, " +
                    "'termsLabel' text, " +
                    "'splash480' text, " +
                    "'splash640' text, " +
                    "'splash750' text, " +
                    "'splash1242' text, " +
                    "'securedByCode' int, " +
                    "'splash1242Tall' text, " +
                    " PRIMARY KEY ('slug', 'groupGuid'));";

            // The active tables have no key; callers keep them to one row by deleting before
            // inserting.
            String CREATE_ACTIVE_GROUPS_TABLE = "CREATE TABLE 'active_groups' ('guid' text, " +
                    "'active' integer " +
                    ");";

            String CREATE_ACTIVE_CONFERENCES_TABLE = "CREATE TABLE 'active_conferences' ('slug' text, " +
                    "'groupGuid' text, 'active' integer " +
                    ");";

            // The i prefixes keep these column names distinct from the conferences columns once
            // the tables are joined.
            String CREATE_INIT_CONFERENCES_TABLE = "CREATE TABLE 'init_conferences' ('islug' text, " +
                    "'igroupGuid' text, 'init' integer, " +
                    " PRIMARY KEY ('islug', 'igroupGuid'));";

            db.execSQL(CREATE_GROUPS_TABLE);
            db.execSQL(CREATE_CONFERENCES_TABLE);
            db.execSQL(CREATE_ACTIVE_GROUPS_TABLE);
            db.execSQL(CREATE_ACTIVE_CONFERENCES_TABLE);
            db.execSQL(CREATE_INIT_CONFERENCES_TABLE);
        }

        /**
         * Each step is guarded by oldVersion, so every step newer than the stored version runs
         * once, in order; upgrading from version 3 runs the version 4, 5 and 6 steps.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE 'conferences' ADD 'terms' text;");
                db.execSQL("ALTER TABLE 'conferences' ADD 'termsLabel' text;");
            }

            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE 'conferences' ADD 'splash480' text;");
                db.execSQL("ALTER TABLE 'conferences' ADD 'splash640' text;");
                db.execSQL("ALTER TABLE 'conferences' ADD 'splash750' text;");
                db.execSQL("ALTER TABLE 'conferences' ADD 'splash1242' text;");
                db.execSQL("ALTER TABLE 'groups' ADD 'splash480' text;");
                db.execSQL("ALTER TABLE 'groups' ADD 'splash640' text;");
                db.execSQL("ALTER TABLE 'groups' ADD 'splash750' text;");
                db.execSQL("ALTER TABLE 'groups' ADD 'splash1242' text;");
                db.execSQL("ALTER TABLE 'groups' ADD 'rodoPolicy' text;");
                db.execSQL("ALTER TABLE 'groups' ADD 'mmRodoPolicy' text;");
            }

            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE 'conferences' ADD 'securedByCode' text;");
            }

            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE 'groups' ADD 'terms' text;");
                db.execSQL("ALTER TABLE 'groups' ADD 'termsLabel' text;");
            }

            if (oldVersion < 6) {
                db.execSQL("ALTER TABLE 'conferences' ADD 'splash1242Tall' text;");
                db.execSQL("ALTER TABLE 'groups' ADD 'splash1242Tall' text;");
            }
        }

        /**
         * Indexes 0 to 17 follow the conferences column order from onCreate, so the cursor must
         * come from a SELECT * that starts with the conferences table; columns from the joined
         * table start at 18.
         */
        public final Conference readConference(final @NonNull Cursor cursor)
        {
            final Conference conference = new Conference();
            conference.slug = cursor.getString(0);
            conference.groupGuid = cursor.getString(1);
            conference.name = cursor.getString(2);
            conference.startDate = cursor.getString(3);
            conference.endDate = cursor.getString(4);
            conference.photo = cursor.getString(5);
            conference.city = cursor.getString(6);
            conference.securityMode = cursor.getInt(7);
            conference.canRegister = cursor.getInt(8) == 1;
            conference.registerType = cursor.getInt(9);
            conference.terms = cursor.getString(10);
            conference.termsLabel = cursor.getString(11);
            conference.splash480 = cursor.getString(12);
            conference.splash640 = cursor.getString(13);
            conference.splash750 = cursor.getString(14);
            conference.splash1242 = cursor.getString(15);
            conference.securedByCode = cursor.getInt(16) == 1;
            boolean init = cursor.getInt(19) == 1;
            conference.splash1242Tall = cursor.getString(17);
            return conference;
        }

        /**
         * Indexes follow the groups column order from onCreate, with securityMode at 3 and
         * canRegister at 4; an integer flag becomes true only when it is 1.
         */
        public final ConferenceGroup readGroup(final @NonNull Cursor cursor)
        {
            final ConferenceGroup group = new ConferenceGroup();
            group.guid = cursor.getString(0);
            group.slug = cursor.getString(1);
            group.name = cursor.getString(2);
            group.canRegister = cursor.getInt(4) == 1;
            group.securityMode = cursor.getInt(3);
            group.registerType = cursor.getInt(5);
            group.privacyPolicy = cursor.getString(6);
            group.resetPasswordBySms = cursor.getInt(7) == 1;
            group.androidVersionRequired = cursor.getString(8);
            group.androidVersionRecommended = cursor.getString(9);
            group.colorPrimary = cursor.getString(10);
            group.colorPrimaryDark = cursor.getString(11);
            group.colorPrimaryText = cursor.getString(12);
            group.colorSecondaryText = cursor.getString(13);
            group.colorAccent = cursor.getString(14);
            group.lastTimestamp = cursor.getLong(15);
            group.splash480 = cursor.getString(16);
            group.splash640 = cursor.getString(17);
            group.splash750 = cursor.getString(18);
            group.splash1242 = cursor.getString(19);
            group.rodoPolicy = cursor.getString(20);
            group.mmRodoPolicy = cursor.getString(21);
            group.terms = cursor.getString(22);
            group.termsLabel = cursor.getString(23);
            group.splash1242Tall = cursor.getString(24);
            return group;
        }

        /**
         * order 0 sorts newest start date first and any other value oldest first. With includePast
         * false, only conferences starting today or later are kept, and a null groupGuid covers
         * every group.
         */
        public static ArrayList<Conference> queryConferencesForGroup(
                               final GroupsDatabaseHelper helper,
                               final @Nullable String groupGuid,
                               int order,
                               boolean includePast) {

            final String dateAnd = order != 0 ? "startDate ASC" : "startDate DESC";
            // The date is written into the SQL as a yyyy-MM-dd string, which compares correctly
            // with stored dates only when they use the same zero-padded format.
            final String dateClause = !includePast ? " AND startDate >= '" + helper.getRepository().dateFormat.format(new Date()) + "' " : "";

            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor;

            if (groupGuid == null) {
                // Without a group filter the date clause needs WHERE rather than AND, so the AND
                // is stripped; the formatted date holds only digits and dashes, so nothing else in
                // it changes.
                cursor = db.rawQuery("SELECT * FROM conferences LEFT JOIN init_conferences ON conferences.slug = init_conferences.islug AND conferences.groupGuid = init_conferences.igroupGuid " +
                        (dateClause.length() > 0 ? (" WHERE " + dateClause.replace("AND", "")) : "") + " ORDER BY " + dateAnd, null);
            }
            else {
                cursor = db.rawQuery("SELECT * FROM conferences LEFT JOIN init_conferences ON conferences.slug = init_conferences.islug AND conferences.groupGuid = init_conferences.igroupGuid WHERE groupGuid = ? "
                        + dateClause + " ORDER BY " + dateAnd, new String[]{groupGuid});
            }

            // moveToFirst on an empty cursor leaves it past the last row, so the loop never runs
            // and an empty list is returned.
            cursor.moveToFirst();
            final ArrayList<Conference> list = new ArrayList<>();
            while(!cursor.isAfterLast())
            {
                Conference conference = helper.readConference(cursor);
                list.add(conference);
                cursor.moveToNext();
            }

            cursor.close();
            return list;
        }

        /**
         * replace() on the guid primary key either inserts the group or rewrites the whole row, so
         * any column not set here would become null. lastTimestamp is stored in
         * lastTimestampGroup.
         */
        public static void saveGroup(final GroupsDatabaseHelper helper, final @NonNull ConferenceGroup group) {

            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("guid", group.guid);
            values.put("slug", group.slug);
            values.put("name", group.name);
            values.put("canRegister", group.canRegister ? 1 : 0);
            values.put("securityMode", group.securityMode);
            values.put("registerType", group.registerType);
            values.put("privacyPolicy", group.privacyPolicy);
            values.put("resetPasswordBySms", group.resetPasswordBySms ? 1 : 0);
            values.put("androidVersionRequired", group.androidVersionRequired);
            values.put("androidVersionRecommended", group.androidVersionRecommended);
            values.put("colorPrimary", group.colorPrimary);
            values.put("colorPrimaryDark", group.colorPrimaryDark);
            values.put("colorPrimaryText", group.colorPrimaryText);
            values.put("colorSecondaryText", group.colorSecondaryText);
            values.put("colorAccent", group.colorAccent);
            values.put("lastTimestampGroup", group.lastTimestamp);
            values.put("splash480", group.splash480);
            values.put("splash640", group.splash640);
            values.put("splash750", group.splash750);
            values.put("splash1242", group.splash1242);
            values.put("splash1242Tall", group.splash1242Tall);
            values.put("rodoPolicy", group.rodoPolicy);
            values.put("mmRodoPolicy", group.mmRodoPolicy);
            values.put("terms", group.terms);
            values.put("termsLabel", group.termsLabel);
            values.put("mmRodoPolicy", group.mmRodoPolicy);

            db.replace("groups", null, values);
        }

        /**
         * Also removes rows stored under the guid with a leading dash added.
         */
        public static void deleteConferencesForGroup(final GroupsDatabaseHelper helper, final @NonNull String groupGuid) {

            SQLiteDatabase db = helper.getWritableDatabase();
            db.delete("conferences", "groupGuid = ?", new String[] { groupGuid });
            db.delete("conferences", "groupGuid = ?", new String[] { "-" + groupGuid });
        }

        /**
         * Returns the last matching row, or null when no active row joins to a stored group.
         */
        public static ConferenceGroup queryActiveGroup(final GroupsDatabaseHelper helper) {

            long time = System.currentTimeMillis();

            final SQLiteDatabase db = helper.getReadableDatabase();
            ConferenceGroup group = null;
            // Only active_groups has an active column, so the WHERE needs no table prefix.
            final String query = "SELECT * FROM groups INNER JOIN active_groups ON groups.guid = active_groups.guid WHERE active = 1";

            final Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                group = helper.readGroup(cursor);
                cursor.moveToNext();
            }

            cursor.close();

            time = System.currentTimeMillis();
            return group;
        }

        /**
         * Joins on both slug and groupGuid, so the active row must match a stored conference
         * exactly; otherwise null is returned.
         */
        public static Conference queryActiveConference(final GroupsDatabaseHelper helper) {

            final SQLiteDatabase db = helper.getReadableDatabase();
            Conference conference = null;
            final String query = "SELECT * FROM conferences INNER JOIN active_conferences ON conferences.slug = active_conferences.slug AND conferences.groupGuid = active_conferences.groupGuid WHERE active = 1";

            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                conference = helper.readConference(cursor);
                cursor.moveToNext();
            }

            cursor.close();
            return conference;
        }

        /**
         * Private; outside code reaches it through getAllGroups.
         */
        private static ArrayList<ConferenceGroup> queryAllGroups(final GroupsDatabaseHelper helper) {

            final ArrayList<ConferenceGroup> list = new ArrayList<>();

            SQLiteDatabase db = helper.getReadableDatabase();
            // SQLite column names are case-insensitive, so NAME sorts by the name column.
            Cursor cursor = db.rawQuery("SELECT * FROM groups ORDER BY NAME ASC", null);
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                ConferenceGroup group = helper.readGroup(cursor);
                list.add(group);
                cursor.moveToNext();
            }

            cursor.close();
            return list;
        }

        /**
         * Gives the static query methods access to the outer repository's dateFormat through a
         * helper instance.
         */
        private ConferenceRepository getRepository() {
            return ConferenceRepository.this;
        }
    }
}
