/*
 * Keeps the signed-in user's data and talks to the backend's user endpoints. Static helpers parse
 * the user JSON stored for each conference under the "userConfData" key of the "config_<slug>"
 * preferences. They answer questions about the user's groups, role, profile completeness and
 * visibility for the active account's slug. Instance methods build JSON or multipart bodies,
 * enqueue them through the inherited OkHttp helpers, and report back through a ResponseListener; a
 * non-success reply goes to handleError with an object built from the same arguments.
 * fetchUserWithTags writes the per-conference data and the refresh time that refreshIfStale reads,
 * while fetchUser writes the global profile that getUserProfile and isLoggedIn read. logout clears
 * both kinds of state but writes a few public settings back.
 */
package app.auth;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.sync.ApiClient;
import app.sync.ApiClient2;
import app.sync.ApiEndpoints;
import app.sync.AppConfig;
import app.sync.AppUtils;
import app.sync.ConferenceRepository;
import app.sync.DatabaseHelper;
import app.sync.PrefsStore;
import app.model.Conference;
import app.model.ConferenceGroup;
import app.model.Credentials;
import app.model.NotificationTag;
import app.model.Setting;
import app.model.UserProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.connection.RealCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.elnobex.mkonferencja.MKApp;
import pl.elnobex.mkonferencja.manager.PushMessagingService;

/**
 * Combines static readers of locally stored user JSON with asynchronous calls; every network
 * callback runs off the main thread, and listeners are reached either through mainHandler or
 * through the inherited deliver and handleError helpers.
 */
public class UserService extends ApiClient {

    /**
     * The context goes to ApiClient and is used below as appContext for local broadcasts,
     * notification access, AppConfig and DatabaseHelper instances.
     */
    public UserService(Context appContext) {
        super(appContext);
    }

    /**
     * Goes through getUserField, so the result is null both when the user object lacks "hotelRoom"
     * and when that value is empty.
     */
    public static String getHotelRoom() {
        return getUserField("hotelRoom");
    }

    /**
     * Reads the stored user JSON for the slug of the current account info. The result is the empty
     * string when nothing is stored for that conference. Intrinsics.checkNotNull throws when the
     * application instance is null.
     */
    public static String currentUserJson() {
        Intrinsics.checkNotNull(MKApp.instance);
        return userJsonFor(MKApp.instance.getAccountInfo().slug);
    }

    /**
     * True when user data is stored for the conference with this slug, i.e. the user has joined
     * it on this device.
     */
    public static boolean isSlugAllowed(final String slug) {
        // Any non-empty stored string counts here, even one that would fail to parse as JSON.
        return !TextUtils.isEmpty(userJsonFor(slug));
    }

    /**
     * Each conference has its own preference file named "config_" plus the key, so key "expo"
     * reads file "config_expo"; saveUserConf and fetchUserWithTags write the same key, and ""
     * comes back when it was never written.
     */
    public static String userJsonFor(final String key) {
        return new PrefsStore("config_" + key, false).getString("userConfData", "");
    }

    /**
     * Turns each entry of user.groups into a Setting, with value taken from the group's id and
     * name from its name; [{"id":3,"name":"A"}] yields one Setting with value 3 and name "A". The
     * list is empty when nothing is stored, there is no user object or there are no groups.
     */
    public static ArrayList<Setting> getGroups() {
        ArrayList<Setting> groups = new ArrayList<>();
        String userJson = currentUserJson();
        if (!TextUtils.isEmpty(userJson)) {
            try {
                // optJSONObject gives null when "user" is missing or is not an object, and in that
                // case the method returns the empty list.
                JSONObject user = new JSONObject(userJson).optJSONObject("user");
                if (user != null) {
                    JSONArray groupsArray = user.optJSONArray("groups");
                    if (groupsArray != null) {
                        for (int i = 0; i < groupsArray.length(); i++) {
                            JSONObject groupJson = groupsArray.optJSONObject(i);
                            Setting setting = new Setting();
                            // optInt falls back to 0 when a group has no numeric id.
                            setting.value = groupJson.optInt("id");
                            setting.name = groupJson.optString("name");
                            groups.add(setting);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return groups;
    }

    /**
     * Returns true for either of the two role strings, or when the user's "admin" flag is true
     * regardless of role. For example, role "ROLE_USER" with "admin": true still counts. The
     * result is false when nothing is stored, there is no user object or the JSON fails to parse.
     */
    public static boolean isAdmin() {
        String userJson = currentUserJson();
        if (TextUtils.isEmpty(userJson)) {
            return false;
        }
        try {
            JSONObject user = new JSONObject(userJson).optJSONObject("user");
            if (user != null) {
                String role = AppUtils.optString(user, "role");
                // TextUtils.equals accepts null, so a missing role simply fails both comparisons
                // and the admin flag decides.
                return TextUtils.equals(role, "ROLE_BACKEND") || TextUtils.equals(role, "ROLE_SUPER_ADMIN") || user.optBoolean("admin", false);
            }
        } catch (JSONException ignored) {
        }
        return false;
    }

    /**
     * A profile counts as full only when both names are non-empty and at least one contact channel
     * is filled. Example: firstName "Ann", lastName "Lee", contactEmail empty, contactPhone "123"
     * gives true; with both contacts empty it gives false.
     */
    public static boolean hasFullProfile() {
        String userJson = currentUserJson();
        if (TextUtils.isEmpty(userJson)) {
            return false;
        }
        try {
            JSONObject user = new JSONObject(userJson).optJSONObject("user");
            if (user != null) {
                String firstName = AppUtils.optString(user, "firstName");
                String lastName = AppUtils.optString(user, "lastName");
                String contactEmail = AppUtils.optString(user, "contactEmail");
                String contactPhone = AppUtils.optString(user, "contactPhone");
                if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
                    return (TextUtils.isEmpty(contactEmail) && TextUtils.isEmpty(contactPhone)) ? false : true;
                }
            }
        } catch (JSONException ignored) {
        }
        return false;
    }

    /**
     * Checks whether any of the given ids appears among the ids of the user's groups. For example,
     * groupIds [2,5] against user groups with id 5 returns true on the second outer pass. The
     * result is false when getGroupsArray returns null or groupIds is empty.
     */
    public static boolean hasAnyGroup(JSONArray groupIds) {
        JSONArray groupsArray = getGroupsArray();
        if (groupsArray == null) {
            return false;
        }
        // The nested scan costs up to groupIds.length() times groupsArray.length() comparisons and
        // stops at the first match.
        for (int i = 0; i < groupIds.length(); i++) {
            int groupId = groupIds.optInt(i);
            for (int i2 = 0; i2 < groupsArray.length(); i2++) {
                if (groupId == groupsArray.optJSONObject(i2).optInt("id")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same as isPublic, applied to the slug of the active account.
     */
    public static boolean isPublicProfile() {
        Intrinsics.checkNotNull(MKApp.instance);
        return isPublic(MKApp.instance.getAccountInfo().slug);
    }

    /**
     * Reads the visibility flag of the user stored for the given conference key, not necessarily
     * the active one.
     */
    public static boolean isPublic(String key) {
        String userJson = userJsonFor(key);
        if (TextUtils.isEmpty(userJson)) {
            return false;
        }
        try {
            JSONObject user = new JSONObject(userJson).optJSONObject("user");
            if (user != null) {
                // getBoolean throws JSONException when "isPublic" is missing or is not a boolean,
                // so such data ends in the catch below and yields false.
                return user.getBoolean("isPublic");
            }
            return false;
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * Writes to the same file and key that userJsonFor reads for the active slug, so
     * currentUserJson returns this string afterwards.
     */
    public static void saveUserConf(String userConf) {
        StringBuilder prefsName = new StringBuilder("config_");
        Intrinsics.checkNotNull(MKApp.instance);
        new PrefsStore(prefsName.append(MKApp.instance.getAccountInfo().slug).toString(), false).putString("userConfData", userConf);
    }

    /**
     * Returns null rather than "" in every failing case: no stored data, no user object, a missing
     * field, an empty value or a parse error. Callers therefore only need a null check.
     */
    public static String getUserField(final String field) {
        String userJson = currentUserJson();
        if (TextUtils.isEmpty(userJson)) {
            return null;
        }
        try {
            JSONObject user = new JSONObject(userJson).optJSONObject("user");
            if (user != null && user.has(field)) {
                String value = AppUtils.optString(user, field);
                if (TextUtils.isEmpty(value)) {
                    return null;
                }
                return value;
            }
            return null;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Has three outcomes that callers tell apart. It returns null when nothing is stored, there is
     * no user object or parsing fails. It returns a new empty array when the user has no "groups".
     * Otherwise it returns the parsed groups array.
     */
    public static JSONArray getGroupsArray() {
        String userJson = currentUserJson();
        if (TextUtils.isEmpty(userJson)) {
            return null;
        }
        try {
            JSONObject user = new JSONObject(userJson).optJSONObject("user");
            if (user == null) {
                return null;
            }
            JSONArray groupsArray = user.optJSONArray("groups");
            // Returning an empty array here lets hasAnyGroup treat a user without groups as known
            // data, while null means there is no user data at all.
            return groupsArray == null ? new JSONArray() : groupsArray;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes a JSON text array of group ids and joins the names of matching user groups with ", ",
     * in the order of the given ids. For example, "[4,2]" with groups {2:"B",4:"D"} gives "D, B".
     * A repeated id repeats its name. Invalid JSON or missing user data gives "".
     */
    public static String groupNames(final String groupIdsJson) {
        JSONArray groupsArray;
        StringBuilder sb = new StringBuilder();
        String userJson = currentUserJson();
        if (!TextUtils.isEmpty(userJson)) {
            try {
                JSONArray groupIds = new JSONArray(groupIdsJson);
                JSONObject user = new JSONObject(userJson).optJSONObject("user");
                if (user != null && (groupsArray = user.optJSONArray("groups")) != null) {
                    for (int i = 0; i < groupIds.length(); i++) {
                        for (int i2 = 0; i2 < groupsArray.length(); i2++) {
                            JSONObject groupJson = groupsArray.optJSONObject(i2);
                            if (groupIds.optInt(i) == groupJson.optInt("id")) {
                                sb.append(groupJson.optString("name"));
                                sb.append(", ");
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // The string is non-empty only after at least one name and its ", " were appended, so the
        // two removed characters are always that final separator.
        String names = sb.toString();
        // drop the trailing ", "
        return !names.isEmpty() ? names.substring(0, names.length() - 2) : names;
    }

    /**
     * Builds the profile from the global "user" preference that saveUser writes, so it does not
     * depend on the active conference. The result is null when nothing is stored or the JSON fails
     * to parse. A missing id becomes 0, and absent booleans become false.
     */
    public UserProfile getUserProfile() {
        try {
            String userJson = new PrefsStore("global", true).getString("user", "");
            if (TextUtils.isEmpty(userJson)) {
                return null;
            }
            JSONObject jsonObject = new JSONObject(userJson);
            UserProfile userProfile = new UserProfile();
            userProfile.id = jsonObject.optInt("id", 0);
            userProfile.nick = AppUtils.optString(jsonObject, "nick");
            userProfile.contactEmail = AppUtils.optString(jsonObject, "contactEmail");
            userProfile.socialFacebook = AppUtils.optString(jsonObject, "socialFacebook");
            userProfile.socialLinkedin = AppUtils.optString(jsonObject, "socialLinkedin");
            userProfile.socialTwitter = AppUtils.optString(jsonObject, "socialTwitter");
            userProfile.socialYouTube = AppUtils.optString(jsonObject, "socialYouTube");
            userProfile.socialInstagram = AppUtils.optString(jsonObject, "socialInstagram");
            userProfile.socialXing = AppUtils.optString(jsonObject, "socialXing");
            userProfile.socialEndomondo = AppUtils.optString(jsonObject, "socialEndomondo");
            userProfile.firstName = AppUtils.optString(jsonObject, "firstName");
            userProfile.lastName = AppUtils.optString(jsonObject, "lastName");
            userProfile.title = AppUtils.optString(jsonObject, "title");
            userProfile.company = AppUtils.optString(jsonObject, "company");
            userProfile.bio = AppUtils.optString(jsonObject, "bio");
            userProfile.photo = AppUtils.optString(jsonObject, "photo");
            userProfile.contactPhone = AppUtils.optString(jsonObject, "contactPhone");
            AppUtils.optString(jsonObject, "customType");
            userProfile.customType2 = AppUtils.optString(jsonObject, "customType2");
            AppUtils.optString(jsonObject, "customRegion");
            AppUtils.optString(jsonObject, "registrationId");
            userProfile.administratedByMM = jsonObject.optBoolean("administratedByMM");
            userProfile.changePassword = jsonObject.optBoolean("changePassword");
            userProfile.nip = AppUtils.optString(jsonObject, "nip");
            userProfile.isPublic = jsonObject.optBoolean("isPublic");
            return userProfile;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * GETs user.json from the current user base URL. On success it stores the reply's "user"
     * object globally, broadcasts "event-user-new-data", then posts onSuccess to mainHandler. On a
     * non-success status it calls handleError, and on a network failure it calls deliverFailure.
     */
    public void fetchUser(final ResponseListener<JSONObject> responseListener) {
        Intrinsics.checkNotNull(MKApp.instance);
        ApiEndpoints accountInfo = MKApp.instance.getAccountInfo();
        // Endpoints are refreshed first because the URL below is read from userBaseUrl on this
        // same account info.
        accountInfo.refreshEndpoints();
        ((RealCall) get(accountInfo.userBaseUrl + "/user.json" + buildLangQuery())).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // The body is read before the status check so that the parsed JSON is available to
                // both the success path and handleError.
                JSONObject json = UserService.this.readJson(response);
                if (response.isSuccessful()) {
                    final JSONObject user = json.optJSONObject("user");
                    // saveUser ignores a null user or one without a non-zero id, so in that case
                    // the previous global profile stays. The broadcast and onSuccess still follow.
                    UserService.this.saveUser(user);
                    // The broadcast is sent from the OkHttp callback thread before the listener's
                    // onSuccess has been posted.
                    LocalBroadcastManager.getInstance(UserService.this.appContext).sendBroadcast(new Intent("event-user-new-data"));
                    UserService.this.mainHandler.post(() -> {
                        responseListener.onSuccess(user);
                    });
                    return;
                }
                UserService.this.handleError(response, json, responseListener, new FetchRunnable(UserService.this, responseListener));
            }

            @Override
            public void onFailure(Call call, IOException e) {
                UserService.this.deliverFailure(responseListener);
            }
        });
    }

    /**
     * Starts two independent requests: the tags request built here and a fetchUser call at the
     * end. The two replies can arrive in either order. The tags URL includes the "TAG_VERSION"
     * config integer as a path segment, for example userUrl + "/3/user-with-tags.json" when that
     * value is 3.
     */
    public void fetchUserWithTags(final ResponseListener<JSONObject> responseListener) {
        Intrinsics.checkNotNull(MKApp.instance);
        // The slug is captured when the call starts, and the refresh time below is written for
        // that conference.
        final String userId = MKApp.instance.getAccountInfo().slug;
        Intrinsics.checkNotNull(MKApp.instance);
        ApiEndpoints accountInfo = MKApp.instance.getAccountInfo();
        accountInfo.refreshEndpoints();
        String url = accountInfo.userUrl + "/" + getConfigInt("TAG_VERSION") + "/user-with-tags.json" + buildLangQuery();
        ((RealCall) get(url)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                UserService.this.deliverFailure(responseListener);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json = UserService.this.readJson(response);
                if (response.isSuccessful()) {
                    JSONArray tags = json.optJSONArray("tags");
                    StringBuilder prefsName = new StringBuilder("config_");
                    Intrinsics.checkNotNull(MKApp.instance);
                    String prefsNameString = prefsName.append(MKApp.instance.getAccountInfo().slug).toString();
                    PrefsStore prefsStore = new PrefsStore(prefsNameString, false);
                    // Tags are synced from every successful reply, whether or not it contains a
                    // user.
                    ApiClient2.syncTags(UserService.this, tags);
                    if (json.has("user")) {
                        // groups as they were before this update
                        JSONArray groupsArray = UserService.getGroupsArray();
                        // A null result means no earlier user data was stored; an empty array
                        // stands in so that resetCachesForGroups always receives an array.
                        if (groupsArray == null) {
                            groupsArray = new JSONArray();
                        }
                        // The whole reply, tags included, is stored, and the static readers find
                        // the user under its "user" key. This write must follow the getGroupsArray
                        // call above, since that call reads this same stored string; reversing
                        // them would make the old and new groups identical.
                        prefsStore.putString("userConfData", json.toString());
                        Intrinsics.checkNotNull(MKApp.instance);
                        DatabaseHelper dataStorage = MKApp.instance.getDataStorage();
                        // Receives the groups from before the update and the new user object, so
                        // the change in membership can be worked out from the two.
                        ApiClient2.resetCachesForGroups(UserService.this.appContext, groupsArray, json.optJSONObject("user"), dataStorage);
                    }
                    // This is the timestamp that refreshIfStale compares against. It is written on
                    // every successful reply, even one without "user".
                    new AppConfig(UserService.this.appContext, userId).prefs.putLong("userConfLastRefresh", System.currentTimeMillis());
                    // The listener receives the full reply, not only its user object.
                    UserService.this.deliverJson(responseListener, json);
                } else {
                    UserService.this.handleError(response, json, responseListener, new FetchRunnable(UserService.this, responseListener));
                }
            }
        });
        // This call runs alongside the tags request, and its errors are ignored. On success it
        // stores the global profile. When an AppConfig exists with module 106 enabled, it then
        // reports profile progress.
        fetchUser(new ResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject user) {
                Intrinsics.checkNotNull(MKApp.instance);
                AppConfig appConfig = MKApp.instance.getAppConfig();
                if (appConfig != null && appConfig.isModuleEnabled(106)) {
                    // The listener for reportProfileProgress is built from this anonymous
                    // listener, and the result of that report is not passed back to the caller.
                    UserService.this.reportProfileProgress(new EmptyResponseListener(this));
                }
            }

            @Override
            public void onError(ApiClient.ApiResponse apiResponse) {
            }
        });
    }

    /**
     * Linear scan over the ids. A null array gives false. optInt turns entries that are not
     * numbers into 0, so an id of 0 matches such entries.
     */
    public boolean containsId(int id, JSONArray ids) {
        if (ids == null) {
            return false;
        }
        for (int i = 0; i < ids.length(); i++) {
            if (ids.optInt(i) == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs both a loaded token with a non-empty username and a stored global profile. After
     * credentials exist but before fetchUser has saved a profile, this returns false.
     */
    public boolean isLoggedIn() {
        Intrinsics.checkNotNull(MKApp.instance);
        Credentials credentials = MKApp.instance.getCacheManager().loadToken();
        return (credentials == null || TextUtils.isEmpty(credentials.username) || getUserProfile() == null) ? false : true;
    }

    /**
     * Tears down the session. It resets app state, cancels notifications and removes tokens. For
     * every conference of the active group it clears that conference's config and push topics,
     * then clears app data and reconfigures endpoints. Finally it writes back the kept public
     * values, may show a message and broadcasts the logout.
     */
    public void logout(int reason) {
        Intrinsics.checkNotNull(MKApp.instance);
        MKApp.instance.resetState(true);
        NotificationManager notificationManager = (NotificationManager) this.appContext.getSystemService("notification");
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        // pin, salt, uuid and clearVersion are kept across the logout
        PrefsStore prefsStore = new PrefsStore("publicConfig", false);
        // pin and salt are read through this PrefsStore, and the same instance writes them back at
        // the end.
        String pin = prefsStore.getString("pin", "");
        String salt = prefsStore.getString("salt", "");
        Intrinsics.checkNotNull(MKApp.instance);
        ConferenceRepository settings = MKApp.instance.getSettings();
        // The active group and its guid are captured before clearActive runs. They are used later
        // to find the conferences to clean up and to reconfigure endpoints.
        ConferenceGroup activeGroup = settings.getActiveGroup();
        String groupGuid = ConferenceRepository.activeGroupGuidPlain();
        // Login state is sampled before the tokens are removed and the app data is cleared, so the
        // message choice at the end reflects the state when logout started.
        boolean wasLoggedIn = isLoggedIn();
        Intrinsics.checkNotNull(MKApp.instance);
        SessionManager cacheManager = MKApp.instance.getCacheManager();
        cacheManager.prefs.remove("accessToken");
        cacheManager.prefs.remove("refreshToken");
        // The static cached token is cleared along with the two stored token entries.
        SessionManager.cachedToken = null;
        PrefsStore prefsStore2 = new PrefsStore("publicConfig", false);
        // When no uuid is stored, a new random one is generated here and written back below, so a
        // uuid exists in publicConfig after every logout.
        String uuid = prefsStore2.getString("uuid", UUID.randomUUID().toString());
        // clearVersion is read with a default and written back unchanged after clearAppData.
        int clearVersion = prefsStore2.getInt("clearVersion", 4);
        settings.clearActive(false);
        ArrayList<Conference> conferences = settings.getConferencesForGroup(groupGuid);
        int size = conferences.size();
        // For each conference of the captured group, its AppConfig preferences are cleared and its
        // topics are unsubscribed. With slug "expo" and language "en", the topics are "expo__en",
        // "expo_general", "expo_chat" and "expo_wall_en", plus one topic per tag and one per
        // group.
        for (int i = 0; i < size; i++) {
            String eventKey = conferences.get(i).slug;
            new AppConfig(this.appContext, eventKey, false).prefs.getPreferences().edit().clear().apply();
            PushMessagingService.Companion companion = PushMessagingService.Companion;
            StringBuilder topic = new StringBuilder().append(eventKey).append("__");
            Intrinsics.checkNotNull(MKApp.instance);
            topic.append(MKApp.instance.getAccountInfo().language);
            companion.unsubscribeFromTopic(topic.toString());
            companion.unsubscribeFromTopic(eventKey + "_general");
            companion.unsubscribeFromTopic(eventKey + "_chat");
            Intrinsics.checkNotNull(MKApp.instance);
            companion.unsubscribeFromTopic(eventKey + "_wall_" + MKApp.instance.getAccountInfo().language);
            Context context = this.appContext;
            Intrinsics.checkNotNull(MKApp.instance);
            // The database for this conference and language is opened only to read its
            // notification tags. It is closed before the unsubscribe loop.
            DatabaseHelper databaseHelper = new DatabaseHelper(context, eventKey, MKApp.instance.getAccountInfo().language);
            ArrayList<NotificationTag> notificationTags = databaseHelper.loadNotificationTags();
            databaseHelper.close();
            for (NotificationTag tag : notificationTags) {
                PushMessagingService.Companion companion2 = PushMessagingService.Companion;
                StringBuilder tagTopic = new StringBuilder().append(eventKey).append("_");
                // Tag topics follow the pattern "<slug>_<tag slug>_<language>", for example
                // "expo_keynote_en".
                tagTopic.append(tag.getSlug());
                tagTopic.append("_");
                Intrinsics.checkNotNull(MKApp.instance);
                tagTopic.append(MKApp.instance.getAccountInfo().language);
                companion2.unsubscribeFromTopic(tagTopic.toString());
            }
            JSONArray groups = null;
            // Groups come from each conference's own stored user data, not the active one. Without
            // stored data or a user object, groups stays null and no group topics are dropped.
            String userJson = userJsonFor(eventKey);
            if (!TextUtils.isEmpty(userJson)) {
                try {
                    JSONObject user = new JSONObject(userJson).optJSONObject("user");
                    if (user == null) {
                        groups = null;
                    } else {
                        groups = user.optJSONArray("groups");
                        if (groups == null) {
                            groups = new JSONArray();
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            if (groups != null && groups.length() > 0) {
                int length = groups.length();
                for (int i2 = 0; i2 < length; i2++) {
                    JSONObject group = groups.optJSONObject(i2);
                    if (group != null) {
                        PushMessagingService.Companion companion3 = PushMessagingService.Companion;
                        StringBuilder groupTopic = new StringBuilder().append(eventKey).append("_");
                        // Group topics use the group's "slug" field. optString gives "" when it is
                        // missing, which produces a topic such as "expo__en".
                        groupTopic.append(group.optString("slug"));
                        groupTopic.append("_");
                        Intrinsics.checkNotNull(MKApp.instance);
                        groupTopic.append(MKApp.instance.getAccountInfo().language);
                        companion3.unsubscribeFromTopic(groupTopic.toString());
                    }
                }
            }
        }
        // App data is cleared only after every conference's topics have been handled. The
        // in-memory active conference and group are reset next.
        AppUtils.clearAppData(this.appContext, false);
        settings.activeConference = null;
        settings.activeGroup = null;
        settings.clearActivePrefs();
        Conference activeConference = settings.getActiveConference();
        Intrinsics.checkNotNull(MKApp.instance);
        ApiEndpoints accountInfo = MKApp.instance.getAccountInfo();
        // Endpoints are reconfigured for the group that was active before logout, or with "" when
        // there was none. The conference key is null when no conference is active after the reset.
        String guid = activeGroup != null ? activeGroup.guid : "";
        String conferenceKey = activeConference != null ? activeConference.slug : null;
        accountInfo.configure(this.appContext, guid, conferenceKey);
        PrefsStore prefsStore3 = new PrefsStore("publicConfig", false);
        // The uuid and clearVersion captured earlier are written back after clearAppData.
        prefsStore3.putString("uuid", uuid);
        prefsStore3.putInt("clearVersion", clearVersion);
        prefsStore.putString("pin", pin);
        prefsStore.putString("salt", salt);
        // A message is shown only when the user was logged in at the start. Reason 1 or 2 posts
        // ShowLogoutErrorRunnable, reason 3 posts ShowAccessDeniedTask, and any other value shows
        // nothing.
        if (wasLoggedIn) {
            if (reason == 1 || reason == 2) {
                this.mainHandler.post(new ShowLogoutErrorRunnable(this));
            }
            if (reason == 3) {
                this.mainHandler.post(new ShowAccessDeniedTask(this));
            }
        }
        // The logout broadcast is sent for every reason, whether or not the user was logged in.
        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(new Intent("mmlogin-event-logout"));
    }

    /**
     * POSTs the device token to logout.json. Any HTTP reply, success or not, posts
     * NotifyListenerTask. Only a network failure posts onError with an ApiResponse of code 0 and a
     * null body.
     */
    public void sendLogout(String deviceToken, final ResponseListener<JSONObject> responseListener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_token", deviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intrinsics.checkNotNull(MKApp.instance);
        ApiEndpoints accountInfo = MKApp.instance.getAccountInfo();
        accountInfo.refreshEndpoints();
        ((RealCall) postJson(accountInfo.userBaseUrl + "/logout.json" + buildLangQuery(), jsonObject)).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // The body is read and then discarded; only the fact that a reply arrived matters.
                UserService.this.readJson(response);
                UserService.this.mainHandler.post(new NotifyListenerTask(responseListener));
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                final ApiClient.ApiResponse apiResponse = new ApiClient.ApiResponse(0, null);
                UserService.this.mainHandler.post(() -> {
                    responseListener.onError(apiResponse);
                });
            }
        });
    }

    /**
     * Calls fetchUserWithTags when the last refresh is at least 420000 ms old or force is set.
     * Example: last refresh 300000 ms ago and force false skips; 420000 ms ago refreshes. A
     * missing timestamp defaults to 0, so the first check always refreshes. When the user is not
     * logged in, there is no AppConfig or the data is fresh, the callback is never called.
     */
    public void refreshIfStale(final BooleanCallback booleanCallback, boolean force) {
        if (isLoggedIn()) {
            Intrinsics.checkNotNull(MKApp.instance);
            AppConfig appConfig = MKApp.instance.getAppConfig();
            if (appConfig != null) {
                long lastRefresh = appConfig.prefs.getLong("userConfLastRefresh", 0L);
                // refresh after 7 minutes, or at once when forced
                if (System.currentTimeMillis() - lastRefresh >= 420000L || force) {
                    fetchUserWithTags(new ResponseListener<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            BooleanCallback callback = booleanCallback;
                            if (callback != null) {
                                callback.onResult(true);
                            }
                        }

                        @Override
                        public void onError(ApiClient.ApiResponse apiResponse) {
                            BooleanCallback callback = booleanCallback;
                            if (callback != null) {
                                callback.onResult(false);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Stores the object under the global "user" key that getUserProfile reads. A null user, or one
     * whose id is missing or 0, is ignored, and the previous profile stays.
     */
    public final void saveUser(JSONObject user) {
        if (user == null || user.optInt("id", 0) == 0) {
            return;
        }
        new PrefsStore("global", true).putString("user", user.toString());
    }

    /**
     * Channel 0 sends {"email": address} to /api/1/email/reset-password.json. Any other channel
     * sends {"phone": address} to /api/1/sms/reset-password.json. Both bodies carry the active
     * group guid and go to baseUrl rather than userBaseUrl.
     */
    public void resetPassword(final int channel, final String address, final ResponseListener<JSONObject> responseListener) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (channel == 0) {
                jsonObject.put("email", address);
            } else {
                jsonObject.put("phone", address);
            }
            jsonObject.put("guid", ConferenceRepository.activeGroupGuidPlain());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        Intrinsics.checkNotNull(MKApp.instance);
        ApiEndpoints accountInfo = MKApp.instance.getAccountInfo();
        accountInfo.refreshEndpoints();
        sb.append(accountInfo.baseUrl);
        sb.append("/api/1/");
        sb.append(channel != 0 ? "sms" : "email");
        sb.append("/reset-password.json");
        sb.append(buildLangQuery());
        String url = sb.toString();
        ((RealCall) postJson(url, jsonObject)).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json = UserService.this.readJson(response);
                if (response.isSuccessful()) {
                    // A successful reply carries no data to the listener; deliverEmpty is used.
                    UserService.this.deliverEmpty(responseListener);
                } else {
                    UserService.this.handleError(response, json, responseListener, new SearchRunnable(UserService.this, channel, address, responseListener));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                UserService.this.deliverFailure(responseListener);
            }
        });
    }

    /**
     * Posts the old and new device tokens with group, conference, language, a fixed device type
     * and the app version to push.json. The language travels in the body here, and the URL has no
     * language query.
     */
    public void updatePushToken(String deviceToken, String newDeviceToken, String groupId, String conference, String language, final ResponseListener<JSONObject> responseListener) {
        Intrinsics.checkNotNull(MKApp.instance);
        String url = MKApp.instance.getAccountInfo().userBaseUrl + "/push.json";
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_token", deviceToken);
            jsonObject.put("new_device_token", newDeviceToken);
            jsonObject.put("group_id", groupId);
            jsonObject.put("device_type", "android");
            jsonObject.put("conference", conference);
            jsonObject.put("language", language);
            jsonObject.put("app_version", "1.22.8");
        } catch (JSONException ignored) {
        }
        ((RealCall) postJson(url, jsonObject)).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json = UserService.this.readJson(response);
                if (response.isSuccessful()) {
                    UserService.this.deliverEmpty(responseListener);
                } else {
                    // The object handed to handleError is built from all of this call's arguments
                    // and the listener.
                    UserService.this.handleError(response, json, responseListener, new SaveProductTask(UserService.this, deviceToken, newDeviceToken, groupId, conference, language, responseListener));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                UserService.this.deliverFailure(responseListener);
            }
        });
    }

    /**
     * Sends the profile as a multipart form to user.json. On success it chains fetchUser, so the
     * listener receives the freshly fetched user and the global profile is updated too.
     */
    public void updateProfile(final ResponseListener<JSONObject> responseListener, final UserProfile userProfile, final File photo, final boolean removePhoto, final boolean clearPasswordFields) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("nick", userProfile.nick);
        builder.addFormDataPart("contactEmail", userProfile.contactEmail);
        builder.addFormDataPart("firstName", userProfile.firstName);
        builder.addFormDataPart("lastName", userProfile.lastName);
        builder.addFormDataPart("title", userProfile.title);
        builder.addFormDataPart("company", userProfile.company);
        builder.addFormDataPart("bio", userProfile.bio);
        builder.addFormDataPart("socialFacebook", userProfile.socialFacebook);
        builder.addFormDataPart("socialTwitter", userProfile.socialTwitter);
        builder.addFormDataPart("socialLinkedin", userProfile.socialLinkedin);
        builder.addFormDataPart("socialYouTube", userProfile.socialYouTube);
        builder.addFormDataPart("socialInstagram", userProfile.socialInstagram);
        builder.addFormDataPart("socialXing", userProfile.socialXing);
        builder.addFormDataPart("socialEndomondo", userProfile.socialEndomondo);
        builder.addFormDataPart("contactPhone", userProfile.contactPhone);
        // When set, both password fields are sent as empty strings.
        if (clearPasswordFields) {
            builder.addFormDataPart("current", "");
            builder.addFormDataPart("new", "");
        }
        if (photo != null) {
            // The photo file is uploaded as image/jpeg under a random UUID file name such as
            // "<uuid>.jpeg", whatever the file's own name is.
            String fileName = UUID.randomUUID().toString() + ".jpeg";
            MediaType.Companion companion = MediaType.Companion;
            MediaType mediaType = companion.parse("image/jpeg");
            builder.addFormDataPart("photo", fileName, RequestBody.create(photo, mediaType));
        }
        if (removePhoto) {
            // Removal is signalled by a plain "photo" part with the literal value -1. If a photo
            // file is also given, both "photo" parts are sent.
            builder.addFormDataPart("photo", "-1");
        }
        Intrinsics.checkNotNull(MKApp.instance);
        ApiEndpoints accountInfo = MKApp.instance.getAccountInfo();
        accountInfo.refreshEndpoints();
        ((RealCall) post(accountInfo.userBaseUrl + "/user.json" + buildLangQuery(), builder)).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json = UserService.this.readJson(response);
                if (response.isSuccessful()) {
                    // A successful update is answered by a fresh fetchUser, and the listener gets
                    // that call's result instead of this reply.
                    UserService.this.fetchUser(responseListener);
                } else {
                    UserService.this.handleError(response, json, responseListener, new DownloadPhotoTask(UserService.this, responseListener, userProfile, photo, removePhoto, clearPasswordFields));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                UserService.this.deliverFailure(responseListener);
            }
        });
    }

    /**
     * POSTs the given JSON to userUrl/user.json. On success it chains fetchUserWithTags, so the
     * listener receives the full tags reply and the stored conference data and refresh time are
     * updated.
     */
    public void patchUser(JSONObject jsonObject, final ResponseListener<JSONObject> responseListener) {
        Intrinsics.checkNotNull(MKApp.instance);
        ApiEndpoints accountInfo = MKApp.instance.getAccountInfo();
        accountInfo.refreshEndpoints();
        String url = accountInfo.userUrl + "/user.json" + buildLangQuery();
        ((RealCall) postJson(url, jsonObject)).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json = UserService.this.readJson(response);
                if (response.isSuccessful()) {
                    UserService.this.fetchUserWithTags(responseListener);
                } else {
                    UserService.this.handleError(response, json, responseListener, new ReloadCategoriesTask(UserService.this, responseListener));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                UserService.this.deliverFailure(responseListener);
            }
        });
    }

    /**
     * An empty body turns patchUser into a round trip that ends in fetchUserWithTags.
     */
    public void refreshUser(ResponseListener<JSONObject> responseListener) {
        patchUser(new JSONObject(), responseListener);
    }

    /**
     * Sends one action object with four keys, each 1 when the matching profile field is non-empty
     * and 0 otherwise. For example, a photo and email but no bio or phone give
     * {"15":1,"16":0,"17":1,"18":0}, wrapped in a one-element array.
     */
    public void reportProfileProgress(ResponseListener<JSONObject> responseListener) {
        UserProfile userProfile = getUserProfile();
        JSONArray actions = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("15", !TextUtils.isEmpty(userProfile.photo) ? 1 : 0);
            jsonObject.put("16", !TextUtils.isEmpty(userProfile.bio) ? 1 : 0);
            jsonObject.put("17", !TextUtils.isEmpty(userProfile.contactEmail) ? 1 : 0);
            jsonObject.put("18", !TextUtils.isEmpty(userProfile.contactPhone) ? 1 : 0);
            actions.put(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendGamificationActions(actions, responseListener);
    }

    /**
     * POSTs nick, current and new password to user.json. On success the listener receives the
     * server's reply JSON as is, without a follow-up fetch.
     */
    public void changeCredentials(String nick, String currentPassword, String newPassword, final ResponseListener<JSONObject> responseListener) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("nick", nick);
            jsonObject.put("current", currentPassword);
            jsonObject.put("new", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intrinsics.checkNotNull(MKApp.instance);
        ApiEndpoints accountInfo = MKApp.instance.getAccountInfo();
        accountInfo.refreshEndpoints();
        ((RealCall) postJson(accountInfo.userBaseUrl + "/user.json" + buildLangQuery(), jsonObject)).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json = UserService.this.readJson(response);
                if (response.isSuccessful()) {
                    UserService.this.deliverJson(responseListener, json);
                } else {
                    UserService.this.handleError(response, json, responseListener, new SaveCategoryTask(UserService.this, nick, currentPassword, newPassword, responseListener));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                UserService.this.deliverFailure(responseListener);
            }
        });
    }

    /**
     * Posts the requested visibility. Every HTTP reply, even a failed one, leads to
     * fetchUserWithTags, so the listener's result comes from that refresh and isPublic reads the
     * refreshed data. Only a network failure gives onError with code 0.
     */
    public void setPublic(boolean status, final ResponseListener<JSONObject> responseListener) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intrinsics.checkNotNull(MKApp.instance);
        ApiEndpoints accountInfo = MKApp.instance.getAccountInfo();
        accountInfo.refreshEndpoints();
        ((RealCall) postJson(accountInfo.userUrl + "/change-public.json" + buildLangQuery(), jsonObject)).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                UserService.this.fetchUserWithTags(responseListener);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                final ApiClient.ApiResponse apiResponse = new ApiClient.ApiResponse(0, null);
                UserService.this.mainHandler.post(() -> {
                    responseListener.onError(apiResponse);
                });
            }
        });
    }

    /**
     * Posts the code with the given guid to the fixed secured check path under baseUrl. Success
     * delivers nothing to the listener.
     */
    public void checkSecurityCode(final String code, final String guid, final ResponseListener<JSONObject> responseListener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("guid", guid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intrinsics.checkNotNull(MKApp.instance);
        ApiEndpoints accountInfo = MKApp.instance.getAccountInfo();
        accountInfo.refreshEndpoints();
        String url = accountInfo.baseUrl + "/api/1/secured/check-security-code.json" + buildLangQuery();
        ((RealCall) postJson(url, jsonObject)).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json = UserService.this.readJson(response);
                if (response.isSuccessful()) {
                    UserService.this.deliverEmpty(responseListener);
                } else {
                    UserService.this.handleError(response, json, responseListener, new AuthActionRunnable(UserService.this, code, guid, responseListener));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                UserService.this.deliverFailure(responseListener);
            }
        });
    }

    /**
     * The channel becomes a path segment, so "sms" posts to
     * /api/1/secured/sms/check-security-code.json. Only the code is sent in the body.
     */
    public void checkSecurityCodeWithApi(final String code, final String channel, final ResponseListener<JSONObject> responseListener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        Intrinsics.checkNotNull(MKApp.instance);
        sb.append(MKApp.instance.getAccountInfo().baseUrl).append("/api/1/secured/").append(channel).append("/check-security-code.json");
        sb.append(buildLangQuery());
        String url = sb.toString();
        ((RealCall) postJson(url, jsonObject)).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json = UserService.this.readJson(response);
                if (response.isSuccessful()) {
                    UserService.this.deliverEmpty(responseListener);
                } else {
                    UserService.this.handleError(response, json, responseListener, new AuthActionRunnable2(UserService.this, code, channel, responseListener));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                UserService.this.deliverFailure(responseListener);
            }
        });
    }

    /**
     * Posts the new password to forced-password-change.json. On success the listener receives the
     * reply JSON.
     */
    public void forcePasswordChange(final String password, final ResponseListener<JSONObject> responseListener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intrinsics.checkNotNull(MKApp.instance);
        ApiEndpoints accountInfo = MKApp.instance.getAccountInfo();
        accountInfo.refreshEndpoints();
        String url = accountInfo.userBaseUrl + "/forced-password-change.json" + buildLangQuery();
        ((RealCall) postJson(url, jsonObject)).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json = UserService.this.readJson(response);
                if (response.isSuccessful()) {
                    UserService.this.deliverJson(responseListener, json);
                } else {
                    UserService.this.handleError(response, json, responseListener, new ParseProductsTask(UserService.this, password, responseListener));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                UserService.this.deliverFailure(responseListener);
            }
        });
    }

    /**
     * The actions array is sent as a JSON string inside "actions", not as a nested array. For
     * example, [{"15":1}] becomes {"actions":"[{\"15\":1}]"}.
     */
    public final void sendGamificationActions(final JSONArray actions, final ResponseListener<JSONObject> responseListener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("actions", actions.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intrinsics.checkNotNull(MKApp.instance);
        ApiEndpoints accountInfo = MKApp.instance.getAccountInfo();
        accountInfo.refreshEndpoints();
        ((RealCall) postJson(accountInfo.userUrl + "/gamification-array.json" + buildLangQuery(), jsonObject)).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json = UserService.this.readJson(response);
                if (response.isSuccessful()) {
                    UserService.this.deliverEmpty(responseListener);
                } else {
                    UserService.this.handleError(response, json, responseListener, new ParseCategoriesTask(UserService.this, actions, responseListener));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                UserService.this.deliverFailure(responseListener);
            }
        });
    }

    /**
     * Used by refreshIfStale: true when fetchUserWithTags succeeds, false when it reports an
     * error.
     */
    public interface BooleanCallback {
        void onResult(boolean success);
    }
}
