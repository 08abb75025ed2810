/*
 * Keeps a local SQLite copy of chat rooms and messages, one database file per namespace, in step
 * with a chat server. Each network method builds a URL or body that carries version numbers read
 * from config entries, enqueues an OkHttp call, and on a successful answer parses the JSON, writes
 * rows inside one transaction and stores the highest version seen under its config key, so the
 * next request sends it back. Rows with status "d" are deleted rather than stored. Failed calls go
 * to deliverFailure, and error answers go to handleError together with a task that can repeat the
 * same request.
 */
package e.a.a.f.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.model.Participant;
import app.model.Tag;
import app.model.UserProfile;
import app.sync.ApiClient;
import app.sync.ApiClient2;
import app.sync.AppUtils;
import app.sync.DatabaseHelper;
import app.sync.ApiEndpoints;
import app.auth.ResponseListener;
import app.auth.UserService;

import java.io.File;
import java.io.IOException;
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

/**
 * Inherits from ApiClient the app context, request builders, JSON reading, listener delivery,
 * error handling, config storage and the main-thread handler used below.
 */
public class ChatRepository extends ApiClient {
    /**
     * Names the database file and is appended to the chat version config keys, so repositories
     * with different namespaces share neither chat rows nor chat versions.
     */
    public final String namespace;
    public final ChatDatabase database;

    public ChatRepository(Context context, String namespace) {
        super(context);
        this.namespace = namespace;
        database = new ChatDatabase(appContext);
    }

    /**
     * Maps one room object from the server onto a ChatRoom; absent numeric fields become 0 through
     * optInt. The shared Tag collects the largest version over all rooms of a response, e.g.
     * versions 3, 7 and 5 leave tag.id at 7 if it started lower, and its name is the key
     * fetchRooms reads back into its URL.
     */
    public static ChatRoom parseRoom(ChatRepository chatRepository, JSONObject json, Tag tag) {
        ChatRoom room = new ChatRoom();
        room.id = json.optInt("id");
        room.name = AppUtils.optString(json, "name");
        room.type = json.optInt("type");
        room.position = json.optInt("position");
        room.messageCount = json.optInt("messageCount");
        room.createdBy = json.optInt("createdBy");
        room.interlocutor = json.optInt("interlocutor");
        room.timestamp = json.optInt("lastMessageDate_ts");
        room.status = AppUtils.optString(json, "status");
        room.topic = AppUtils.optString(json, "chatRoomTopic");
        room.token = AppUtils.optString(json, "token");
        room.role = json.optInt("role");
        // keep the highest version seen together with the config key it belongs to
        int version = json.optInt("version");
        if (tag.id < version) tag.id = version;
        tag.name = new StringBuilder("CHAT_ROOMS_VERSION").append(chatRepository.namespace).toString();
        return room;
    }

    /**
     * Stores the "messages" array of a response; a missing or empty array makes saveMessages
     * return without touching the database.
     */
    public static void saveMessagesFromJson(ChatRepository chatRepository, JSONObject json) {
        chatRepository.saveMessages(json.optJSONArray("messages"));
    }

    /**
     * Used by the send methods: treats the whole response body as a single message and inserts it
     * in its own transaction. Returns null if parsing throws; the error is reported silently and
     * nothing is written.
     */
    public static Option saveSentMessage(ChatRepository chatRepository, JSONObject json) {
        SQLiteDatabase db = chatRepository.database.getWritableDatabase();
        db.beginTransaction();
        Option message = null;
        try {
            Tag tag = new Tag();
            message = chatRepository.parseMessage(json, tag);
            // insertMessage ignores a duplicate id, so a message already stored keeps its existing
            // row.
            chatRepository.database.insertMessage(message);
            db.setTransactionSuccessful();
            // The transaction is already marked successful here, so a failure in saveConfigEntry
            // still commits the inserted row.
            chatRepository.saveConfigEntry(tag);
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        } finally {
            db.endTransaction();
        }
        return message;
    }

    /**
     * Non-static inner class so its constructor and onUpgrade can read the enclosing repository's
     * namespace and clear its config.
     */
    public class ChatDatabase extends SQLiteOpenHelper {
        public final Context context;
        public final String dbName;
        public static final int version = 0;

        public ChatDatabase(Context context) {
            // The database file name is the namespace. Schema version 7 must match the steps in
            // onUpgrade.
            super(context, ChatRepository.this.namespace, null, 7);
            // Kept so onUpgrade can delete the file by name.
            dbName = ChatRepository.this.namespace;
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates both tables with every column of schema 7, so a fresh install needs none of
            // the onUpgrade steps.
            db.execSQL("CREATE TABLE 'ChatRoom' ('id' integer PRIMARY KEY, 'name' text, 'type' integer, " + "'position' integer, 'messageCount' integer, 'createdBy' integer, 'interlocutor'" + " integer, 'timestamp' integer, 'chatRoomTopic' text, 'token' text, 'role' integer);");
            db.execSQL("CREATE TABLE 'ChatMessage' ('id' integer PRIMARY KEY, 'message' text, " + "'room_id' integer, 'createdBy' integer, 'read' integer DEFAULT 0, " + "'timestamp' integer, 'photo' text);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The steps are cumulative and run in order: a database at version 5 gets the
            // version-6 step (rooms version cleared, topic and token columns) and then the role
            // column; one below 4 runs every step.
            if (oldVersion < 4) {
                // Below version 4 the file is deleted and reopened under the same name before the
                // later column steps run on db.
                context.deleteDatabase(dbName);
                context.openOrCreateDatabase(ChatRepository.this.namespace, Context.MODE_PRIVATE, null);
            }
            if (oldVersion < 5) db.execSQL("ALTER TABLE 'ChatMessage' ADD 'photo' text;");
            if (oldVersion < 6) {
                // Clears the rooms version that fetchRooms sends, alongside adding columns that
                // existing room rows have no values for.
                ChatRepository.this.clearConfig(new StringBuilder("CHAT_ROOMS_VERSION").append(ChatRepository.this.namespace).toString());
                // ALTER TABLE appends at the end, so these two and the role column below land at
                // indexes 8, 9 and 10 as in onCreate; readRoom reads them by those indexes.
                db.execSQL("ALTER TABLE 'ChatRoom' ADD 'chatRoomTopic' text;");
                db.execSQL("ALTER TABLE 'ChatRoom' ADD 'token' text;");
            }
            if (oldVersion < 7) db.execSQL("ALTER TABLE 'ChatRoom' ADD 'role' integer;");
        }

        /**
         * Inserts or replaces by the primary key id, so a room sent again overwrites its row.
         * status, avatar and empty are not stored; the name and avatar of private rooms are
         * derived again in readRoom.
         */
        public void saveRoom(ChatRoom room) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", room.id);
            values.put("name", room.name);
            values.put("type", room.type);
            values.put("position", room.position);
            values.put("messageCount", room.messageCount);
            values.put("createdBy", room.createdBy);
            values.put("interlocutor", room.interlocutor);
            values.put("timestamp", room.timestamp);
            values.put("chatRoomTopic", room.topic);
            values.put("token", room.token);
            values.put("role", room.role);
            db.replace("ChatRoom", null, values);
        }

        /**
         * Removes only the room row; messages with its room_id stay in ChatMessage.
         */
        public void deleteRoom(ChatRoom room) {
            getWritableDatabase().delete("ChatRoom", "id = ?", new String[]{"" + room.id});
        }

        /**
         * status, topic and token are not stored, and read is always written as 0.
         */
        public void insertMessage(Option message) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", message.id);
            values.put("message", message.message);
            values.put("room_id", message.roomId);
            values.put("createdBy", message.createdBy);
            values.put("read", 0);
            values.put("timestamp", message.timestamp);
            values.put("photo", message.photo);
            try {
                // With CONFLICT_ABORT a duplicate id throws and is swallowed here, so the existing
                // row is kept and a surrounding transaction goes on with the next message.
                db.insertWithOnConflict("ChatMessage", null, values, SQLiteDatabase.CONFLICT_ABORT);
            } catch (Exception e) {
            }
        }

        public void deleteMessageRecord(Option message) {
            getWritableDatabase().delete("ChatMessage", "id = ?", new String[]{"" + message.id});
        }

        /**
         * Expects a row of SELECT * FROM ChatRoom and reads it by column position in the order of
         * onCreate.
         */
        public final ChatRoom readRoom(Cursor rs, UserProfile profile) {
            ChatRoom room = new ChatRoom();
            room.id = rs.getInt(0);
            room.name = rs.getString(1);
            room.type = rs.getInt(2);
            room.position = rs.getInt(3);
            int messagesCount = rs.getInt(4);
            // empty follows the server's total, before stored messages are subtracted.
            room.empty = messagesCount == 0;
            int roomId = room.id;
            // messages already stored locally count as read
            Cursor cursor = getReadableDatabase().rawQuery("SELECT count(*) FROM ChatMessage WHERE room_id = ?",
                    new String[]{"" + roomId});
            cursor.moveToFirst();
            int readCount = 0;
            // count(*) yields one row; the loop just leaves its value in readCount.
            for (; !cursor.isAfterLast(); cursor.moveToNext()) readCount = cursor.getInt(0);
            cursor.close();
            // Unread count: e.g. a server total of 12 with 9 rows stored locally gives 3.
            room.messageCount = messagesCount - readCount;
            room.createdBy = rs.getInt(5);
            room.interlocutor = rs.getInt(6);
            room.timestamp = rs.getInt(7);
            room.topic = rs.getString(8);
            room.token = rs.getString(9);
            room.role = rs.getInt(10);
            // a private room is named after the other participant
            if (room.type == 0) {
                // Takes whichever side is not the current user: with profile.id 5, createdBy 5 and
                // interlocutor 8, participant 8 is looked up.
                Participant participant = DatabaseHelper.getParticipant(context, profile.id == room.interlocutor ? room.createdBy : room.interlocutor);
                if (participant != null) {
                    // Without a first name the nick is used. With no participant found, the
                    // stored name and no avatar remain.
                    room.name = AppUtils.isEmpty(participant.firstName) ? participant.nick : participant.firstName + " " + participant.lastName;
                    room.avatar = participant.photo;
                }
            }
            return room;
        }
    }

    /**
     * Returns null when no row has this id; id is the primary key, so the loop reads at most one
     * room. The user profile is loaded on each call for readRoom's private-room naming.
     */
    public ChatRoom getRoomById(int id) {
        ChatDatabase db = database;
        UserProfile profile = new UserService(database.context).getUserProfile();
        ChatRoom chatRoom = null;
        Cursor rs = db.getReadableDatabase().rawQuery("SELECT * FROM ChatRoom WHERE id = ?", new String[]{String.valueOf(id)});
        rs.moveToFirst();
        while (!rs.isAfterLast()) {
            chatRoom = db.readRoom(rs, profile);
            rs.moveToNext();
        }
        rs.close();
        return chatRoom;
    }

    /**
     * Maps one message object; json.optString gives "" for a missing status, topic or token, so
     * the status comparison in saveMessages never sees null.
     */
    public final Option parseMessage(JSONObject json, Tag tag) {
        Option message = new Option();
        message.id = json.optInt("id");
        message.message = AppUtils.optString(json, "message");
        message.photo = AppUtils.optString(json, "photo");
        message.roomId = json.optInt("room_id");
        message.createdBy = json.optInt("createdBy");
        message.timestamp = json.optInt("createdAt_ts");
        message.status = json.optString("status");
        message.topic = json.optString("chatRoomTopic");
        message.token = json.optString("token");
        int version = json.optInt("version");
        if (tag.id < version) tag.id = version;
        // The key is per room, e.g. room 12 gives CHAT_VERSION, then the namespace, then 12, the
        // key fetchMessages and the send methods read. When a batch mixes rooms, the tag keeps the
        // largest version over all of them but the key of the last message's room.
        tag.name = new StringBuilder("CHAT_VERSION").append(namespace).append(message.roomId).toString();
        return message;
    }

    /**
     * Applies one batch in one transaction: status "d" deletes the local row by id, anything else
     * is inserted with existing ids left as they are. An exception while writing rows is reported
     * silently; setTransactionSuccessful is then never reached, so endTransaction rolls back the
     * whole batch and no version is saved.
     */
    public void saveMessages(JSONArray messages) {
        if (AppUtils.isEmpty(messages)) return;
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            Tag tag = new Tag();
            for (int i = 0; i < messages.length(); i++) {
                Option message = parseMessage(messages.optJSONObject(i), tag);
                if (message.status.compareTo("d") == 0) {
                    database.deleteMessageRecord(message);
                } else {
                    database.insertMessage(message);
                }
            }
            db.setTransactionSuccessful();
            saveConfigEntry(tag);
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sends the ids of the given group objects in the body and the stored rooms, participants and
     * tag versions in the URL path, e.g. /chat/7/3/2/rooms-integrated.json. On success it syncs
     * users, applies the room list and syncs tags. Returns the call so the caller can cancel it.
     */
    public Call fetchRooms(JSONArray groups, final ResponseListener<JSONObject> callback) {
        JSONObject json = new JSONObject();
        if (groups != null) {
            try {
                JSONArray groupIds = new JSONArray();
                for (int i = 0, l = groups.length(); i < l; i++) {
                    // A null group entry throws here, is caught below and leaves "groups" out of
                    // the body entirely.
                    groupIds.put(groups.optJSONObject(i).optInt("id"));
                }
                json.put("groups", groupIds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        MKApp app = MKApp.instance;
        ApiEndpoints endpoints = app.getAccountInfo();
        endpoints.refreshEndpoints();
        final Call call = postJson(endpoints.userUrl + "/chat/" + getConfigInt("CHAT_ROOMS_VERSION" + namespace) + "/" + getConfigInt("PARTICIPANTS_VERSION") + "/" + getConfigInt("TAG_VERSION") + "/rooms-integrated.json" + buildLangQuery(), json);
        final JSONArray finalGroups = groups;
        call.enqueue(new Callback() {
            @Override
            public final void onFailure(Call failedCall, IOException e) {
                deliverFailure(callback);
            }

            @Override
            public final void onResponse(Call call, Response response) {
                JSONObject json = readJson(response);
                if (response.isSuccessful()) {
                    JSONArray users = json.optJSONArray("users");
                    ApiClient2.syncUsers(ChatRepository.this, users);
                    JSONArray rooms = json.optJSONArray("rooms");
                    DatabaseHelper db = MKApp.instance.getDataStorage();
                    boolean flush = ApiClient2.resetCachesForGroups(appContext, finalGroups, json, db);
                    if (!AppUtils.isEmpty(rooms)) {
                        SQLiteDatabase myDatabase = database.getWritableDatabase();
                        myDatabase.beginTransaction();
                        // flush comes from ApiClient2.resetCachesForGroups; when true, all stored
                        // rooms are dropped before this response is applied.
                        if (flush) {
                            // Deletes through the same helper connection, so the wipe belongs to
                            // the open transaction and is undone if the room loop fails; the
                            // config version is cleared at once either way.
                            database.getWritableDatabase().delete("ChatRoom", null, null);
                            clearConfig(new StringBuilder("CHAT_ROOMS_VERSION").append(namespace).toString());
                        }
                        try {
                            Tag tag = new Tag();
                            for (int i = 0; i < rooms.length(); i++) {
                                ChatRoom chatRoom = parseRoom(ChatRepository.this, rooms.optJSONObject(i), tag);
                                if (TextUtils.equals(chatRoom.status, "d")) {
                                    database.deleteRoom(chatRoom);
                                } else {
                                    database.saveRoom(chatRoom);
                                }
                            }
                            myDatabase.setTransactionSuccessful();
                            saveConfigEntry(tag);
                        } catch (Exception e) {
                            ACRA.getErrorReporter().handleSilentException(e);
                        } finally {
                            myDatabase.endTransaction();
                        }
                    }
                    JSONArray tags = json.optJSONArray("tags");
                    ApiClient2.syncTags(ChatRepository.this, tags);
                    // A response without rooms reaches the listener as null.
                    if (AppUtils.isEmpty(rooms)) json = null;
                    deliverJson(callback, json);
                    return;
                }
                // An error response goes to handleError with a RoomsTask that repeats this fetch
                // with the same groups and listener.
                handleError(response, json, callback, new RoomsTask(ChatRepository.this, finalGroups, callback));
            }
        });
        return call;
    }

    /**
     * Asks for the messages of one room after lastMessageId, sending that room's chat version and
     * the participants and tag versions. On success the messages, tags and users are written to
     * storage and the listener gets no data, so the new messages are available only through the
     * database.
     */
    public void fetchMessages(final int roomId, int lastMessageId, final ResponseListener<JSONObject> callback) {
        MKApp app = MKApp.instance;
        ApiEndpoints endpoints = app.getAccountInfo();
        endpoints.refreshEndpoints();
        final Call call = get(endpoints.userUrl + "/chat/" + roomId + "/" + lastMessageId + "/" + getConfigInt("CHAT_VERSION" + namespace + roomId) + "/" + getConfigInt("PARTICIPANTS_VERSION") + "/" + getConfigInt("TAG_VERSION") + "/messages-integrated.json" + buildLangQuery());
        final int finalLastMessageId = lastMessageId;
        call.enqueue(new Callback() {
            @Override
            public final void onFailure(Call failedCall, IOException e) {
                deliverFailure(callback);
            }

            @Override
            public final void onResponse(Call call, Response response) {
                JSONObject json = readJson(response);
                if (response.isSuccessful()) {
                    ChatRepository.saveMessagesFromJson(ChatRepository.this, json);
                    JSONArray tags = json.optJSONArray("tags");
                    ApiClient2.syncTags(ChatRepository.this, tags);
                    JSONArray users = json.optJSONArray("users");
                    ApiClient2.syncUsers(ChatRepository.this, users);
                    deliverEmpty(callback);
                    return;
                }
                handleError(response, json, callback, new MessagesTask(ChatRepository.this, roomId, finalLastMessageId, callback));
            }
        });
    }

    /**
     * Posts a text message; -1 for roomId or userId leaves that field out of the body. The room's
     * chat version goes along. On success the reply is stored both as the single sent message and
     * through its "messages" array before the listener gets the parsed message on the main thread,
     * null if parsing failed.
     */
    public void sendMessage(final int roomId, final String text, final int userId, final ResponseListener<Option> callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("message", text);
            if (roomId != -1) {
                json.put("room_id", roomId);
            }
            if (userId != -1) {
                json.put("user_id", userId);
            }
            json.put("version", getConfigInt("CHAT_VERSION" + namespace + roomId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        MKApp app = MKApp.instance;
        ApiEndpoints endpoints = app.getAccountInfo();
        endpoints.refreshEndpoints();
        final Call call = postJson(endpoints.userUrl + "/chat/message.json" + buildLangQuery(), json);
        call.enqueue(new Callback() {
            @Override
            public final void onFailure(Call failedCall, IOException e) {
                deliverFailure(callback);
            }

            @Override
            public final void onResponse(Call call, Response response) {
                JSONObject json = readJson(response);
                if (response.isSuccessful()) {
                    Option message = ChatRepository.saveSentMessage(ChatRepository.this, json);
                    ChatRepository.saveMessagesFromJson(ChatRepository.this, json);
                    if (callback != null) {
                        mainHandler.post(() -> callback.onSuccess(message));
                    }
                } else {
                    handleError(response, json, callback, new SendMessageTask(ChatRepository.this, roomId, text, userId, callback));
                }
            }
        });
    }

    /**
     * Same flow as sendMessage but as a multipart form. user_id is sent even when it is -1, and
     * the photo, if any, goes up as JPEG under a random UUID file name.
     */
    public void sendPhotoMessage(final File photo, final String message, final int roomId, final int userId, final ResponseListener<Option> callback) {
        MultipartBody.Builder body = new MultipartBody.Builder();
        body.setType(MultipartBody.FORM);
        if (roomId != -1) {
            body.addFormDataPart("room_id", "" + roomId);
        }
        body.addFormDataPart("message", message);
        body.addFormDataPart("user_id", "" + userId);
        body.addFormDataPart("version", "" + getConfigInt("CHAT_VERSION" + namespace + roomId));
        if (photo != null) {
            String filename = UUID.randomUUID().toString();
            MediaType mediaType = MediaType.get("image/jpeg");
            body.addFormDataPart("photo", filename + ".jpeg", RequestBody.create(photo, mediaType));
        }
        MKApp app = MKApp.instance;
        ApiEndpoints endpoints = app.getAccountInfo();
        endpoints.refreshEndpoints();
        final Call call = post(endpoints.userUrl + "/chat/message.json" + buildLangQuery(), body);
        call.enqueue(new Callback() {
            @Override
            public final void onFailure(Call failedCall, IOException e) {
                deliverFailure(callback);
            }

            @Override
            public final void onResponse(Call call, Response response) {
                JSONObject json = readJson(response);
                if (response.isSuccessful()) {
                    Option message = ChatRepository.saveSentMessage(ChatRepository.this, json);
                    ChatRepository.saveMessagesFromJson(ChatRepository.this, json);
                    if (callback != null) {
                        mainHandler.post(() -> callback.onSuccess(message));
                    }
                } else {
                    handleError(response, json, callback, new PhotoUploadTask(ChatRepository.this, photo, message, roomId, userId, callback));
                }
            }
        });
    }

    /**
     * Asks the admin endpoint under the account slug, built from baseUrl rather than userUrl, to
     * delete a message; the body only describes the client. The local row is removed only after
     * the server answers with success.
     */
    public void deleteMessage(final Option message, final ResponseListener<JSONObject> callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("device_type", "android");
            json.put("app_version", "1.22.8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiEndpoints accountInfo = MKApp.instance.getAccountInfo();
        accountInfo.refreshEndpoints();
        String str = accountInfo.baseUrl;
        MKApp instance = MKApp.instance;
        final Call call = postJson(str + "/api/1/admin/secured/" + instance.getAccountInfo().slug + "/chat/" + message.id + "/delete.json" + buildLangQuery(), json);
        call.enqueue(new Callback() {
            @Override
            public final void onFailure(Call failedCall, IOException e) {
                deliverFailure(callback);
            }

            @Override
            public final void onResponse(Call call, Response response) {
                JSONObject json = readJson(response);
                if (response.isSuccessful()) {
                    database.deleteMessageRecord(message);
                    deliverEmpty(callback);
                    return;
                }
                handleError(response, json, callback, new DeleteMessageTask(ChatRepository.this, message, callback));
            }
        });
    }
}
