/*
 * Keeps one conference wall in step with the server, storing it in a Room database named "wall_"
 * plus the wall id. fetchWall and postWallEntry send the stored version numbers and pass
 * successful responses to importWallJson. importWallJson uses parseWallEntry to turn each JSON
 * entry into a WallMessage, sorts entries by status and saves them in one transaction through
 * saveWallEntries. It then flags liked entries and syncs tags and users. The other requests
 * report, comment, like or delete; after a successful delete or like, the local row is changed
 * before the listener is told. Each non-success response goes to handleError with a task built
 * from the same arguments the request method received.
 */
package app.store.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.model.Tag;
import app.model.WallMessage;
import app.model.WallMessageComment;
import app.model.WallMessageDao;
import app.sync.ApiClient;
import app.sync.ApiClient2;
import app.sync.ApiEndpoints;
import app.sync.AppUtils;
import app.sync.DatabaseHelper;
import app.auth.ResponseListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;

import pl.elnobex.mkonferencja.MKApp;
import pl.elnobex.mkonferencja.manager.wall.WallDatabase;

public class WallRepository extends ApiClient {

    /**
     * Id of the wall this repository serves; it also forms the database file name, so two
     * repositories with the same wallId share one database file.
     */
    public final String wallId;
    /**
     * Room database for this wall's data; both the DAO calls and the raw writable database used
     * below come from it.
     */
    public final WallDatabase database;

    public WallRepository(Context context, String wallId) {
        super(context);

        this.wallId = wallId;
        // With wallId "12" the database is named "wall_12". fallbackToDestructiveMigration makes
        // Room drop and recreate the tables when the schema version changes and no migration
        // exists, so stored rows are lost instead of the open failing.
        this.database = Room.databaseBuilder(appContext, WallDatabase.class, "wall_" + wallId)
            .fallbackToDestructiveMigration()
            .build();
    }

    /**
     * Imports a server payload in this order: wall entries, then liked ids, then tags, then users.
     * It returns true only when "wall_entries" is a non-empty array; a payload that holds only
     * liked ids, tags or users still gets those saved, but the method returns false.
     */
    public static boolean importWallJson(WallRepository repository, JSONObject object) {

        JSONArray wallEntries = object.optJSONArray("wall_entries");
        if (!AppUtils.isEmpty(wallEntries)) {
            ArrayList<WallMessage> validEntries = new ArrayList<>();
            ArrayList<WallMessage> deletedEntries = new ArrayList<>();

            // A single Tag gathers the highest "version" across all entries, because
            // parseWallEntry raises its id as it goes; versions 5, 9 and 7 leave it at 9. If no
            // entry carries a higher version, it keeps its initial id.
            Tag wallVersion = new Tag();
            for (int i = 0; i < wallEntries.length(); i++) {
                WallMessage entry = repository.parseWallEntry(wallEntries.optJSONObject(i), wallVersion);
                // parseWallEntry returns null for entries without an "id", and those are dropped
                // here.
                if (entry != null) {
                    // status "d" marks deleted entries
                    if (TextUtils.equals(entry.status, "d")) {
                        deletedEntries.add(entry);
                    } else {
                        validEntries.add(entry);
                    }
                }
            }

            // The save runs once and, if it throws, once more with the same lists. A second
            // failure goes silently to ACRA and is not rethrown, so the liked, tag and user steps
            // below still run.
            try {
                repository.saveWallEntries(wallVersion, validEntries, deletedEntries);
            } catch (Exception e) {
                // try once more
                try {
                    repository.saveWallEntries(wallVersion, validEntries, deletedEntries);
                } catch (Exception e2) {
                    // send error if something is wrong
                    ACRA.getErrorReporter().handleSilentException(e2);
                }
            }
        }

        // Each int in "liked" is taken as an entry id and that row gets liked = 1. Ids with no
        // local row change nothing. This runs after the entries are saved, so rows inserted just
        // above can be flagged too.
        JSONArray liked = object.optJSONArray("liked");
        if (!AppUtils.isEmpty(liked)) {
            for (int i = 0; i < liked.length(); i++) {
                int wallEntryId = liked.optInt(i);
                // These updates go straight through the open helper, outside the DAO and outside
                // any transaction, one update per id.
                SupportSQLiteDatabase db = repository.database.getOpenHelper().getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("liked", 1);
                // The id is bound as a string argument; an element that isn't a number becomes 0
                // through optInt and matches only a row whose id is 0.
                db.update("WallMessage", 4, cv, "id = ?", new String[]{"" + wallEntryId});
            }
        }

        JSONArray tags = object.optJSONArray("tags");
        // Tags and users are synced whether or not the payload carried any wall entries.
        ApiClient2.syncTags(repository, tags);

        JSONArray users = object.optJSONArray("users");
        ApiClient2.syncUsers(repository, users);

        return !AppUtils.isEmpty(wallEntries);
    }

    /**
     * Maps one JSON wall entry to a WallMessage and folds its version into wallVersion. It returns
     * null when "id" is absent. Numeric fields that are missing become 0 through optInt. The liked
     * flag is not read here, so each caller sets it separately.
     */
    public final WallMessage parseWallEntry(JSONObject object, Tag wallVersion) {
        if (!object.has("id")) {
            return null;
        }

        WallMessage entry = new WallMessage();
        entry.id = object.optInt("id");
        entry.text = AppUtils.optString(object, "content");
        entry.photo = AppUtils.optString(object, "photo");
        entry.video = AppUtils.optString(object, "video");
        entry.commentsCount = object.optInt("comments_count");
        entry.likesCount = object.optInt("likes_count");

        entry.createdBy = object.optInt("createdBy");
        entry.updatedAt = object.optInt("updatedAt");
        entry.createdAt = object.optInt("createdAt");
        entry.status = AppUtils.optString(object, "status");

        JSONArray usersLiked = object.optJSONArray("users_liked");
        // usersLiked holds the array's JSON text, for example [3,8], so the list fits in one
        // column; if the key is absent, it holds "".
        entry.usersLiked = usersLiked != null ? usersLiked.toString() : "";

        int version = object.optInt("version");
        // Keeps a running maximum: with wallVersion.id at 9, version 7 changes nothing and version
        // 12 raises it to 12.
        if (wallVersion.id < version) {
            wallVersion.id = version;
        }

        // The name is set only when an entry with an id is parsed, so saveWallEntries gets a tag
        // named "WALL_VERSION", the same config key fetchWall and postWallEntry read, only when at
        // least one such entry existed.
        wallVersion.name = "WALL_VERSION";

        return entry;
    }

    /**
     * Reports a wall entry, optionally pointing at one of its comments.
     */
    public void reportWallEntry(final WallMessage entry, final String message, final int commentId, final ResponseListener<JSONObject> listener) {
        JSONObject content = new JSONObject();
        try {
            // The message is trimmed and sent only when text remains. A commentId of 0 or less
            // leaves out "comment", so the report targets the entry itself.
            if (!TextUtils.isEmpty(message.trim())) content.put("message", message.trim());
            if (commentId > 0) content.put("comment", commentId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The account's endpoints are refreshed and then read for each request, so no URL is held
        // in this class between calls.
        ApiEndpoints api = MKApp.instance.getAccountInfo();
        api.refreshEndpoints();
        // For entry 42 the URL is userUrl + "/wall/42/report.json" followed by the language query.
        String url = api.userUrl + "/wall/" + entry.id + "/report.json" + buildLangQuery();
        Call request = postJson(url, content);
        request.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { deliverFailure(listener); }
            @Override public void onResponse(Call call, Response response) {
                // The body is parsed before the status is checked, so the same JSON object goes to
                // handleError as the error details.
                JSONObject error = readJson(response);
                if (response.isSuccessful()) {
                    deliverEmpty(listener);
                } else {
                    // handle errors [auth, connectivity]
                    handleError(response, error, listener, new BatchOperationTask(WallRepository.this, entry, message, commentId, listener));
                }
            }
        });
    }

    /**
     * Posts new wall entry with optional photo and video.
     */
    public void postWallEntry(final File photo, final File video, final String message, final ResponseListener<JSONObject> listener) {

        // The post is sent as a multipart form, because the photo and video travel as file parts
        // next to the text fields.
        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);
        formBuilder.addFormDataPart("device_type", "android");
        formBuilder.addFormDataPart("app_version", "1.22.8");

        // negotiate db version
        formBuilder.addFormDataPart("version", getConfigInt("WALL_VERSION") + "");
        formBuilder.addFormDataPart("participantsVersion", getConfigInt("PARTICIPANTS_VERSION") + "");
        formBuilder.addFormDataPart("tagsVersion", getConfigInt("TAG_VERSION") + "");

        try {
            formBuilder.addFormDataPart("message", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (photo != null) {
            // New unique name
            String filename = UUID.randomUUID().toString();
            filename += ".jpeg";
            final MediaType MEDIA_TYPE_JPG = MediaType.get("image/jpeg");
            // RequestBody.create(File, MediaType) reads the file when OkHttp writes the request,
            // so the file must still exist when the enqueued call actually runs.
            formBuilder.addFormDataPart("photo", filename, RequestBody.create(photo, MEDIA_TYPE_JPG));
        }

        if (video != null) {
            video.length();
            // New unique name
            String filename = UUID.randomUUID().toString();
            filename += ".mp4";
            final MediaType MEDIA_TYPE_JPG = MediaType.get("video/mp4");
            // The video part follows the same rule as the photo: a random ".mp4" name, with the
            // file read when the request is written.
            formBuilder.addFormDataPart("video", filename, RequestBody.create(video, MEDIA_TYPE_JPG));
        }

        ApiEndpoints api = MKApp.instance.getAccountInfo();
        api.refreshEndpoints();
        String url = api.userUrl + "/wall/post.json" + buildLangQuery();
        Call request = post(url, formBuilder);
        request.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { deliverFailure(listener); }
            @Override public void onResponse(Call call, Response response) {
                JSONObject posted = readJson(response);
                if (response.isSuccessful()) {
                    // import wall json, if status is Ok
                    importWallJson(WallRepository.this, posted);

                    deliverJson(listener, posted);
                } else {
                    // handle errors [auth, connectivity]
                    handleError(response, posted, listener, new FileOperationTask(WallRepository.this, photo, video, message, listener));
                }
            }
        });
    }

    /**
     * Applies both entry lists and the version tag inside one Room transaction, with
     * ApplyBatchTask doing the writes. If run throws, setTransactionSuccessful is skipped and
     * endTransaction rolls everything back. The exception then reaches the caller, and
     * importWallJson responds by trying once more.
     */
    public final void saveWallEntries(Tag wallVersion, ArrayList<WallMessage> validEntries, ArrayList<WallMessage> deletedEntries) {
        RoomDatabase db = database;
        ApplyBatchTask task = new ApplyBatchTask(this, validEntries, deletedEntries, wallVersion);
        db.beginTransaction();
        try {
            task.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Posts new comment to wall entry.
     */
    public void postComment(final int entryId, final String message, final ResponseListener<JSONObject> listener) {
        JSONObject content = new JSONObject();
        try {
            content.put("message", message);
            content.put("device_type", "android");
            content.put("app_version", "1.22.8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiEndpoints api = MKApp.instance.getAccountInfo();
        api.refreshEndpoints();
        // For entry 42 the URL is userUrl + "/wall/42/comment.json" plus the language query.
        String url = api.userUrl + "/wall/" + entryId + "/comment.json" + buildLangQuery();
        Call request = postJson(url, content);
        request.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { deliverFailure(listener); }
            @Override public void onResponse(Call call, Response response) {
                JSONObject error = readJson(response);
                if (response.isSuccessful()) {
                    // Success passes nothing back and stores nothing locally; the new comment
                    // shows up only through a later fetch.
                    deliverEmpty(listener);
                } else {
                    // handle errors [auth, connectivity]
                    handleError(response, error, listener, new KeyedOperationTask(WallRepository.this, entryId, message, listener));
                }
            }
        });
    }

    /**
     * Deletes comment as admin.
     */
    public void deleteComment(int commentId, final ResponseListener<JSONObject> listener) {
        JSONObject content = new JSONObject();
        try {
            content.put("device_type", "android");
            content.put("app_version", "1.22.8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiEndpoints api = MKApp.instance.getAccountInfo();
        api.refreshEndpoints();
        // Admin actions build their URL from baseUrl and the account slug under an admin path, not
        // from userUrl as the user's own actions do.
        String url = api.baseUrl + "/api/1/admin/secured/" + MKApp.instance.getAccountInfo().slug + "/wall-comment/" + commentId + "/delete.json" + buildLangQuery();
        Call request = postJson(url, content);
        request.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { deliverFailure(listener); }
            @Override public void onResponse(Call call, Response response) {
                JSONObject error = readJson(response);
                if (response.isSuccessful()) {
                    // Only the listener is told; no local comment row is removed here.
                    deliverEmpty(listener);
                } else {
                    // handle errors [auth, connectivity]
                    handleError(response, error, listener, new IdOperationTask(WallRepository.this, commentId, listener));
                }
            }
        });
    }

    /**
     * Deletes wall entry as admin.
     */
    public void deleteEntryAsAdmin(final WallMessage entry, final ResponseListener<WallMessage> listener) {
        JSONObject content = new JSONObject();
        try {
            content.put("device_type", "android");
            content.put("app_version", "1.22.8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiEndpoints api = MKApp.instance.getAccountInfo();
        api.refreshEndpoints();
        String url = api.baseUrl + "/api/1/admin/secured/" + MKApp.instance.getAccountInfo().slug + "/wall-entry/" + entry.id + "/delete.json" + buildLangQuery();
        Call request = postJson(url, content);
        request.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { deliverFailure(listener); }
            @Override public void onResponse(Call call, Response response) {
                JSONObject error = readJson(response);
                if (response.isSuccessful()) {
                    ((WallMessageDao) database.wallMessageDao()).delete(entry);
                    deliverResult(listener, entry);
                } else {
                    // handle errors [auth, connectivity]
                    handleError(response, error, listener, new UpdateOperationTask(WallRepository.this, entry, listener));
                }
            }
        });
    }

    /**
     * Deletes own wall entry / post.
     */
    public void deleteEntry(final WallMessage entry, final ResponseListener<WallMessage> listener) {
        JSONObject content = new JSONObject();
        try {
            content.put("device_type", "android");
            content.put("app_version", "1.22.8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiEndpoints api = MKApp.instance.getAccountInfo();
        api.refreshEndpoints();
        // Deleting one's own entry uses userUrl, while deleteEntryAsAdmin uses the admin path.
        String url = api.userUrl + "/wall/" + entry.id + "/delete.json" + buildLangQuery();
        Call request = postJson(url, content);
        request.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { deliverFailure(listener); }
            @Override public void onResponse(Call call, Response response) {
                JSONObject error = readJson(response);
                if (response.isSuccessful()) {
                    ((WallMessageDao) database.wallMessageDao()).delete(entry);
                    deliverResult(listener, entry);
                } else {
                    // handle errors [auth, connectivity]
                    handleError(response, error, listener, new ItemOperationTask(WallRepository.this, entry, listener));
                }
            }
        });
    }

    /**
     * Fetches wall entries, tags and users changed since the stored versions.
     */
    public Call fetchWall(final ResponseListener<JSONObject> listener) {
        ApiEndpoints api = MKApp.instance.getAccountInfo();
        api.refreshEndpoints();
        // The three stored versions become path segments; versions 10, 3 and 7 give
        // ".../wall/10/3/7/list-integrated.json". This URL has no language query, unlike the other
        // requests.
        String url = api.userUrl + "/wall/" + getConfigInt("WALL_VERSION")
                                 + "/" + getConfigInt("PARTICIPANTS_VERSION")
                                 + "/" + getConfigInt("TAG_VERSION") + "/list-integrated.json";
        Call request = get(url);
        request.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                deliverFailure(listener);
            }
            @Override public void onResponse(Call call, Response response) {
                JSONObject json = readJson(response);
                if (response.isSuccessful()) {
                    // import wall json, if status is Ok
                    json = importWallJson(WallRepository.this, json)? json : null;
                    deliverJson(listener, json);
                } else {
                    // handle errors [auth, connectivity]
                    handleError(response, json, listener, new PostResultTask(WallRepository.this, listener));
                }
            }
        });
        // The Call is returned to the caller, which can cancel it.
        return request;
    }

    /**
     * Performs fetching single entry from the server.
     */
    public Call fetchEntry(final int id, final ResponseListener<WallMessage> listener) {
        // The listener is held weakly; if nothing else refers to it, it may be collected, and
        // get() then returns null in the callbacks below.
        final WeakReference listenerRef = new WeakReference(listener);

        ApiEndpoints api = MKApp.instance.getAccountInfo();
        api.refreshEndpoints();
        // Besides the entry id and wall version, the URL carries a per-entry comments version, so
        // entry 42 reads the key "WALL_COMMENTS_VERSION42".
        String url = api.userUrl + "/wall/" + id
                + "/" + getConfigInt("WALL_VERSION")
                + "/" + getConfigInt("WALL_COMMENTS_VERSION" + id)
                + "/get.json" + buildLangQuery();
        Call request = get(url);
        request.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) { deliverFailure((ResponseListener) listenerRef.get()); }
            @Override public void onResponse(Call call, Response response) {
                JSONObject object = readJson(response);
                if (response.isSuccessful()) {

                    // parse entry
                    boolean liked = object.optBoolean("liked");
                    JSONObject jsonEntry = object.optJSONObject("wall_entry");
                    if (jsonEntry != null) {
                        // The Tag here is discarded, so this path never stores a wall version.
                        WallMessage entry = parseWallEntry(jsonEntry, new Tag());
                        if (entry != null) {
                            entry.liked = liked;
                            try {
                                // Status "d" removes the local row; any other status writes the
                                // entry through insert. A failure in either is swallowed, so the
                                // comments are still processed.
                                if (TextUtils.equals(entry.status, "d")) {
                                    ((WallMessageDao) database.wallMessageDao()).delete(entry);
                                } else {
                                    ((WallMessageDao) database.wallMessageDao()).insert(entry);
                                }
                            } catch (Exception e) {
                                // errors while saving the entry are ignored
                            }
                        }
                    }

                    // parse / save comments
                    JSONArray jsonComments = object.optJSONArray("comments");
                    if (jsonComments != null) {
                        ArrayList<WallMessageComment> validComments = new ArrayList<>();
                        ArrayList<WallMessageComment> deletedComments = new ArrayList<>();
                        Tag wallVersion = new Tag();
                        for (int i = 0; i < jsonComments.length(); i++) {
                            JSONObject jsonComment = jsonComments.optJSONObject(i);
                            WallMessageComment comment;
                            // Elements without an "id" produce no comment and are skipped.
                            if (!jsonComment.has("id")) {
                                comment = null;
                            } else {
                                comment = new WallMessageComment();
                                comment.id = jsonComment.optInt("id");
                                comment.text = AppUtils.optString(jsonComment, "content");
                                comment.wallId = jsonComment.optInt("wall_entry_id");
                                comment.createdBy = jsonComment.optInt("createdBy");
                                comment.updatedAt = jsonComment.optInt("createdAt");
                                comment.status = AppUtils.optString(jsonComment, "status");
                                int version = jsonComment.optInt("version");
                                if (wallVersion.id < version) {
                                    wallVersion.id = version;
                                }
                                // The tag name comes from the wall_entry_id in the JSON, read
                                // before wallId is overwritten with the requested id below.
                                wallVersion.name = "WALL_COMMENTS_VERSION" + comment.wallId;
                            }
                            if (comment != null) {
                                // The saved wallId is forced to the requested id, so every comment
                                // here is stored under this entry whatever the JSON said.
                                comment.wallId = id;
                                if (TextUtils.equals(comment.status, "d")) {
                                    deletedComments.add(comment);
                                } else {
                                    validComments.add(comment);
                                }
                            }
                        }
                        RoomDatabase db = database;
                        // ReplaceBatchTask writes both comment lists and the version tag in one
                        // transaction. If it throws, the transaction rolls back and the exception
                        // leaves onResponse. If no comment had an id, the tag's name was never
                        // set.
                        ReplaceBatchTask task = new ReplaceBatchTask(WallRepository.this, validComments, deletedComments, wallVersion);
                        db.beginTransaction();
                        try {
                            task.run();
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }

                    if ((jsonEntry == null || jsonEntry.length() <= 0) && (jsonComments == null || jsonComments.length() <= 0)) {
                        // only when no changes for both comments and parent
                    } else {
                        // something changed
                    }

                    // The result is read back from the database, not taken from the JSON, so the
                    // listener gets the stored state even when the server sent no entry. It is
                    // null when no row exists, for example after a "d" status removed it.
                    WallMessage entry = findEntryById(id);
                    if (entry != null) {
                        // The author is resolved from the creator id through DatabaseHelper,
                        // because the stored row holds only the id.
                        entry.author = DatabaseHelper.getParticipant(appContext, entry.createdBy);
                    }

                    // The listener is fetched from the weak reference at delivery time, so it may
                    // be null here.
                    deliverResult((ResponseListener) listenerRef.get(), entry);
                } else {
                    // handle errors [auth, connectivity]
                    handleError(response, object, (ResponseListener) listenerRef.get(), new PostWeakResultTask(WallRepository.this, id, listenerRef));
                }
            }
        });
        return request;
    }

    /**
     * Loads one WallMessage by id with a hand-written Room query and cursor mapping; it returns
     * null when no row matches.
     */
    public WallMessage findEntryById(int id) {
        WallMessageDao dao = (WallMessageDao) database.wallMessageDao();
        // Status is not selected, so it
        // stays unset on the returned entry.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT `WallMessage`.`id` AS `id`, `WallMessage`.`text` AS `text`, `WallMessage`.`photo` AS `photo`, `WallMessage`.`video` AS `video`, `WallMessage`.`createdBy` AS `createdBy`, `WallMessage`.`createdAt` AS `createdAt`, `WallMessage`.`likesCount` AS `likesCount`, `WallMessage`.`commentsCount` AS `commentsCount`, `WallMessage`.`liked` AS `liked`, `WallMessage`.`updatedAt` AS `updatedAt`, `WallMessage`.`usersLiked` AS `usersLiked` FROM WallMessage WHERE id = ?", 1);
        query.bindLong(1, id);
        // Room throws here if called inside a suspending coroutine transaction.
        dao.database.assertNotSuspendingTransaction();
        WallMessage message = null;
        RoomDatabase __db = dao.database;
        // false asks Room not to copy the cursor into memory, and null means no cancellation
        // signal.
        Cursor _cursor = DBUtil.query(__db, query, false, null);
        try {
            // Column indexes are looked up once by alias; getColumnIndexOrThrow throws if the
            // SELECT stops naming one of these columns.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
            final int _cursorIndexOfPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "photo");
            final int _cursorIndexOfVideo = CursorUtil.getColumnIndexOrThrow(_cursor, "video");
            final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
            final int _cursorIndexOfLikesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "likesCount");
            final int _cursorIndexOfCommentsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "commentsCount");
            final int _cursorIndexOfLiked = CursorUtil.getColumnIndexOrThrow(_cursor, "liked");
            final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
            final int _cursorIndexOfUsersLiked = CursorUtil.getColumnIndexOrThrow(_cursor, "usersLiked");
            // Only the first row is read; any further rows are ignored.
            if (_cursor.moveToFirst()) {
                message = new WallMessage();
                message.id = _cursor.getInt(_cursorIndexOfId);
                message.text = _cursor.getString(_cursorIndexOfContent);
                message.photo = _cursor.getString(_cursorIndexOfPhoto);
                message.video = _cursor.getString(_cursorIndexOfVideo);
                message.createdBy = _cursor.getInt(_cursorIndexOfCreatedBy);
                message.createdAt = _cursor.getInt(_cursorIndexOfCreatedAt);
                message.likesCount = _cursor.getInt(_cursorIndexOfLikesCount);
                message.commentsCount = _cursor.getInt(_cursorIndexOfCommentsCount);
                // liked is stored as an integer, and any non-zero value reads as true, matching
                // the 1 written by importWallJson.
                message.liked = (_cursor.getInt(_cursorIndexOfLiked) != 0);
                message.updatedAt = _cursor.getInt(_cursorIndexOfUpdatedAt);
                message.usersLiked = _cursor.getString(_cursorIndexOfUsersLiked);
            }
        } finally {
            // The finally block closes the cursor and releases the query to Room's pool, even if
            // mapping throws.
            _cursor.close();
            query.release();
        }
        return message;
    }

    /**
     * Marks entry as liked or unliked.
     */
    public void setLiked(final WallMessage entry, final boolean liked, final ResponseListener<JSONObject> listener) {
        JSONObject content = new JSONObject();
        try {
            // The requested state is sent as a boolean, so the same call both likes and unlikes.
            content.put("like", liked);
            content.put("device_type", "android");
            content.put("app_version", "1.22.8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiEndpoints api = MKApp.instance.getAccountInfo();
        api.refreshEndpoints();
        String url = api.userUrl + "/wall/" + entry.id + "/like.json" + buildLangQuery();
        Call request = postJson(url, content);
        request.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { deliverFailure(listener); }
            @Override public void onResponse(Call call, Response response) {
                JSONObject error = readJson(response);
                if (response.isSuccessful()) {
                    // keep new value
                    entry.liked = liked;
                    ((WallMessageDao) database.wallMessageDao()).insert(entry);
                    deliverEmpty(listener);
                } else {
                    // handle errors [auth, connectivity]
                    handleError(response, error, listener, new FlagOperationTask(WallRepository.this, entry, liked, listener));
                }
            }
        });
    }
}
