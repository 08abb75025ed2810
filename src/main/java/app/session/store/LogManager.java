/*
 * Records usage analytics in a local Room database and uploads them in batches. logEvent inserts
 * one event row on a background thread and tags it with the latest session. startSession resets
 * the shared start time when the conference slug changes; when a new session begins, it runs
 * SessionRotator to close old session rows and insert a fresh one. startUpload uses the syncing
 * flag to block overlapping runs and calls uploadPending. That method reads every ended session
 * and every event, sends at most once per 15 minutes as JSON, and hands the same rows to
 * SyncCallback so a successful response deletes them.
 */
package app.session.store;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.room.Room;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import app.sync.ApiClient;
import app.sync.ApiEndpoints;
import app.sync.PrefsStore;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.elnobex.mkonferencja.MKApp;
import pl.elnobex.mkonferencja.manager.log.LogDatabase;

public class LogManager extends ApiClient {

    /**
     * Set by startUpload and cleared when uploadPending finds nothing to send or cannot send, or
     * when the request completes.
     */
    public boolean syncing = false;
    /**
     * Holds lastSync, the wall-clock millisecond time of the last successful upload, which
     * uploadPending reads to throttle sends.
     */
    public final PrefsStore prefs = new PrefsStore("publicConfig", false);
    /**
     * Written into each event's conferenceGroup with hyphens removed and into each new session's
     * conferenceGroup unchanged.
     */
    public String deviceUuid;
    /**
     * Conference slug copied into each new event and session; startSession compares against it to
     * detect a switch.
     */
    public String currentSlug;
    /**
     * Start of the current session in milliseconds; being static, it is shared by every
     * LogManager, and 0 means no session has started yet, which is what makes startSession rotate.
     */
    public static long sessionStart;
    /**
     * Bound to the main looper; startSession clears everything queued on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final LogDatabase database;

    public LogManager(Context context, String deviceUuid) {
        super(context);

        this.deviceUuid = deviceUuid;
        // One database per LogManager, stored in the file logs.sqlite; the session and event DAOs
        // are taken from it on each use.
        this.database = Room.databaseBuilder(appContext, LogDatabase.class, "logs.sqlite").build();
    }


    /**
     * Returns immediately and allows up to three insert attempts for this event.
     */
    public void logEvent(int module, int eventType, int eventDetail, int eventId) {
        insertEventWithRetry(module, eventType, eventDetail, eventId, new RetryCounter(3));
    }

    /**
     * Each attempt runs on a new thread. The counter is shared by every retry of one event, so
     * with a start of 3 the trace is: fail, 2 left, retry; fail, 1 left, retry; fail, 0 left,
     * stop. That makes three attempts in all, with no error reported.
     */
    public final void insertEventWithRetry(final int module, final int eventType, final int eventDetail, final int eventId, final RetryCounter counter) {

        new Thread("LogManagerThread") {
            @Override
            public void run() {
                super.run();
                try {
                    SessionDao2 sessionDao = (SessionDao2) database.sessionDao();
                    SessionRecord lastSession = sessionDao.findLatest();

                    // With no session row yet, the event is filed under session id 1.
                    EventRecord event = new EventRecord();
                    //noinspection ConstantConditions
                    event.sessionId = lastSession == null ? 1 : lastSession.id;
                    event.module = module;
                    event.eventType = eventType;
                    event.eventDetail = eventDetail;
                    event.eventId = eventId;
                    // Seconds since the epoch cast to int, the same unit SessionRotator uses for
                    // session start.
                    event.createdAt = (int) (System.currentTimeMillis() / 1000);
                    // deviceUuid must be non-null here; a null throws, which counts as a failed
                    // attempt and starts a retry.
                    event.conferenceGroup = LogManager.this.deviceUuid.replace("-", "");
                    event.conference = LogManager.this.currentSlug;

                    event.appVersion = "1.22.8";
                    event.deviceCode = Build.MODEL;
                    event.systemVersion = Build.VERSION.RELEASE;

                    EventDaoImpl eventDao = (EventDaoImpl) LogManager.this.database.eventDao();
                    // Room rejects this blocking call inside a suspending transaction;
                    // endTransaction in the finally block commits only when
                    // setTransactionSuccessful was reached and otherwise rolls the insert back.
                    eventDao.__db.assertNotSuspendingTransaction();
                    eventDao.__db.beginTransaction();
                    try {
                        eventDao.__insertionAdapterOfEventRecord.insert(new EventRecord[]{event});
                        eventDao.__db.setTransactionSuccessful();
                    } finally {
                        eventDao.__db.endTransaction();
                    }

                    if (eventDetail == 0) {

                    }
                } catch (Exception ignored) {
                    // Any exception, from the session lookup or the insert, uses up one attempt;
                    // the retry rebuilds the event, so it gets a fresh timestamp and the
                    // then-latest session.
                    counter.remaining--;
                    if (counter.remaining > 0) {
                        insertEventWithRetry(module, eventType, eventDetail, eventId, counter);
                    }
                }
            }
        }.start();
    }

    /**
     * Attempt budget shared by the threads of one retry chain; it is decremented before each
     * check, so a starting value of n allows n attempts.
     */
    public static class RetryCounter {
        public int remaining;

        public RetryCounter(int remaining) {
            this.remaining = remaining;
        }
    }

    public void startSession(String slug) {
        // A non-empty slug is attached as custom data to both crash reporters so that reports
        // carry the active conference.
        if (!TextUtils.isEmpty(slug)) {
            ACRA.getErrorReporter().putCustomData("slug", slug);
            FirebaseCrashlytics.getInstance().setCustomKey("slug", slug);
        }

        // The user has switched the conference
        if (!TextUtils.equals(currentSlug, slug)) {
            // TextUtils.equals treats two nulls as equal, so only a real change of slug forces a
            // new session.
            sessionStart = 0;
        }
        currentSlug = slug;

        // Passing null removes every callback and message still queued on this handler.
        handler.removeCallbacksAndMessages(null);
        if (sessionStart == 0) {
            // Stored in milliseconds; SessionRotator divides it by 1000 to select the sessions to
            // close.
            sessionStart = System.currentTimeMillis();
            // message is built but not logged
            new StringBuilder("new session ").append(slug).append("/").append(deviceUuid).append(" ").append(new Date(sessionStart)).toString();

            // The new session row is written off the main thread, with up to three attempts.
            RetryCounter retryCounter = new RetryCounter(3);
            new SessionRotator(this, "LogManager", retryCounter).start();

        } else {
            // message is built but not logged
            new StringBuilder("session awake ").append(slug).append("/").append(deviceUuid).append(" ").append(new Date()).toString();
        }
    }

    /**
     * Schedules an upload of ended sessions and all events; it returns early when no API URL is
     * configured or an upload is already running.
     */
    public void startUpload() {
        ApiEndpoints apiEndpoints = MKApp.instance.getAccountInfo();
        apiEndpoints.refreshEndpoints();
        if (TextUtils.isEmpty(apiEndpoints.apiUrl)) {
            return;
        }

        // Only one upload may be in flight; the flag stays set until uploadPending or SyncCallback
        // clears it.
        if (syncing) {
            return;
        }
        syncing = true;

        new Thread("LogManager") {

            @Override
            public void run() {
                super.run();
                try {
                    uploadPending(LogManager.this);
                } catch (Exception ignored) {
                    // Clears the flag after a failure such as a database error so later calls are
                    // not blocked; runs that finish normally clear it themselves or through
                    // SyncCallback.
                    LogManager.this.syncing = false;
                }
            }
        }.start();
    }

    /**
     * Runs on the worker thread started by startUpload because it queries Room synchronously.
     * Every path leaves syncing false, except when a request is queued, in which case SyncCallback
     * clears it.
     */
    public static void uploadPending(LogManager that) {
        SessionDao2 sessionDao = (SessionDao2) that.database.sessionDao();
        // Only sessions flagged as ended are read; an open session stays local until SessionCloser
        // or SessionRotator marks it ended.
        RoomSQLiteQuery sessionQuery = RoomSQLiteQuery.acquire("SELECT `Session`.`id` AS `id`, `Session`.`start` AS `start`, `Session`.`end` AS `end`, `Session`.`conferenceGroup` AS `conferenceGroup`, `Session`.`conference` AS `conference`, `Session`.`deviceCode` AS `deviceCode`, `Session`.`systemVersion` AS `systemVersion`, `Session`.`appVersion` AS `appVersion`, `Session`.`deviceType` AS `deviceType`, `Session`.`ended` AS `ended`, `Session`.`sent` AS `sent` FROM Session WHERE ended = 1", 0);
        sessionDao.__db.assertNotSuspendingTransaction();
        // Columns are looked up by name, so any mismatch between this query and the mapping below
        // fails at once with an exception.
        Cursor sessionCursor = DBUtil.query(sessionDao.__db, sessionQuery, false, null);
        List<SessionRecord> sessions;
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(sessionCursor, "id");
            int startIndex = CursorUtil.getColumnIndexOrThrow(sessionCursor, "start");
            int endIndex = CursorUtil.getColumnIndexOrThrow(sessionCursor, "end");
            int conferenceGroupIndex = CursorUtil.getColumnIndexOrThrow(sessionCursor, "conferenceGroup");
            int conferenceIndex = CursorUtil.getColumnIndexOrThrow(sessionCursor, "conference");
            int deviceCodeIndex = CursorUtil.getColumnIndexOrThrow(sessionCursor, "deviceCode");
            int systemVersionIndex = CursorUtil.getColumnIndexOrThrow(sessionCursor, "systemVersion");
            int appVersionIndex = CursorUtil.getColumnIndexOrThrow(sessionCursor, "appVersion");
            int deviceTypeIndex = CursorUtil.getColumnIndexOrThrow(sessionCursor, "deviceType");
            int endedIndex = CursorUtil.getColumnIndexOrThrow(sessionCursor, "ended");
            int sentIndex = CursorUtil.getColumnIndexOrThrow(sessionCursor, "sent");
            sessions = new ArrayList<>(sessionCursor.getCount());
            while (sessionCursor.moveToNext()) {
                SessionRecord session = new SessionRecord();
                session.id = sessionCursor.getInt(idIndex);
                session.start = sessionCursor.getInt(startIndex);
                session.end = sessionCursor.getInt(endIndex);
                session.conferenceGroup = sessionCursor.getString(conferenceGroupIndex);
                session.conference = sessionCursor.getString(conferenceIndex);
                session.deviceCode = sessionCursor.getString(deviceCodeIndex);
                session.systemVersion = sessionCursor.getString(systemVersionIndex);
                session.appVersion = sessionCursor.getString(appVersionIndex);
                session.deviceType = sessionCursor.getInt(deviceTypeIndex);
                // Booleans are stored as integers, and any non-zero value reads as true.
                session.ended = sessionCursor.getInt(endedIndex) != 0;
                session.sent = sessionCursor.getInt(sentIndex) != 0;
                sessions.add(session);
            }
        } finally {
            sessionCursor.close();
            // The cursor is closed and the query is released back to Room's pool even if mapping
            // throws.
            sessionQuery.release();
        }

        EventDaoImpl eventDao = (EventDaoImpl) that.database.eventDao();
        // Unlike sessions, every event row is read, whether or not its session has ended.
        RoomSQLiteQuery eventQuery = RoomSQLiteQuery.acquire("SELECT `Event`.`id` AS `id`, `Event`.`sessionId` AS `sessionId`, `Event`.`createdAt` AS `createdAt`, `Event`.`module` AS `module`, `Event`.`eventType` AS `eventType`, `Event`.`eventDetail` AS `eventDetail`, `Event`.`eventId` AS `eventId`, `Event`.`conferenceGroup` AS `conferenceGroup`, `Event`.`conference` AS `conference`, `Event`.`deviceCode` AS `deviceCode`, `Event`.`systemVersion` AS `systemVersion`, `Event`.`appVersion` AS `appVersion`, `Event`.`deviceType` AS `deviceType` FROM Event", 0);
        eventDao.__db.assertNotSuspendingTransaction();
        Cursor eventCursor = DBUtil.query(eventDao.__db, eventQuery, false, null);
        List<EventRecord> events;
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(eventCursor, "id");
            int sessionIdIndex = CursorUtil.getColumnIndexOrThrow(eventCursor, "sessionId");
            int createdAtIndex = CursorUtil.getColumnIndexOrThrow(eventCursor, "createdAt");
            int moduleIndex = CursorUtil.getColumnIndexOrThrow(eventCursor, "module");
            int eventTypeIndex = CursorUtil.getColumnIndexOrThrow(eventCursor, "eventType");
            int eventDetailIndex = CursorUtil.getColumnIndexOrThrow(eventCursor, "eventDetail");
            int eventIdIndex = CursorUtil.getColumnIndexOrThrow(eventCursor, "eventId");
            int conferenceGroupIndex = CursorUtil.getColumnIndexOrThrow(eventCursor, "conferenceGroup");
            int conferenceIndex = CursorUtil.getColumnIndexOrThrow(eventCursor, "conference");
            int deviceCodeIndex = CursorUtil.getColumnIndexOrThrow(eventCursor, "deviceCode");
            int systemVersionIndex = CursorUtil.getColumnIndexOrThrow(eventCursor, "systemVersion");
            int appVersionIndex = CursorUtil.getColumnIndexOrThrow(eventCursor, "appVersion");
            int deviceTypeIndex = CursorUtil.getColumnIndexOrThrow(eventCursor, "deviceType");
            events = new ArrayList<>(eventCursor.getCount());
            while (eventCursor.moveToNext()) {
                EventRecord event = new EventRecord();
                event.id = eventCursor.getInt(idIndex);
                event.sessionId = eventCursor.getInt(sessionIdIndex);
                event.createdAt = eventCursor.getInt(createdAtIndex);
                event.module = eventCursor.getInt(moduleIndex);
                event.eventType = eventCursor.getInt(eventTypeIndex);
                event.eventDetail = eventCursor.getInt(eventDetailIndex);
                event.eventId = eventCursor.getInt(eventIdIndex);
                event.conferenceGroup = eventCursor.getString(conferenceGroupIndex);
                event.conference = eventCursor.getString(conferenceIndex);
                event.deviceCode = eventCursor.getString(deviceCodeIndex);
                event.systemVersion = eventCursor.getString(systemVersionIndex);
                event.appVersion = eventCursor.getString(appVersionIndex);
                event.deviceType = eventCursor.getInt(deviceTypeIndex);
                events.add(event);
            }
        } finally {
            eventCursor.close();
            eventQuery.release();
        }

        // Defaults to 0, so the first upload is never throttled.
        long lastSync = that.prefs.getLong("lastSync", 0L);
        // Sends only if there is something to send and more than 15 minutes (900,000 ms) have
        // passed since the last success. Example: a lastSync ten minutes ago gives 600,000 ms,
        // which is not above 900,000, so the else branch clears the flag without sending.
        if ((sessions.size() > 0 || events.size() > 0) && System.currentTimeMillis() - lastSync > 15 * 60 * 1000) {
            JSONObject root = new JSONObject();

            JSONArray sessionsJson = new JSONArray();
            for (SessionRecord session : sessions) {
                // Sessions of 5 seconds or less are left out of the payload but stay in the list
                // given to SyncCallback, so a successful response deletes them as well. Example:
                // start 1000 and end 1005 is dropped, while end 1006 is sent.
                if (session.end - session.start <= 5) {
                    continue;
                }
                try {
                    JSONObject sessionJson = new JSONObject();
                    sessionJson.put("sessionId", session.id);
                    sessionJson.put("conferenceGroup", session.conferenceGroup);
                    sessionJson.put("conference", session.conference);
                    sessionJson.put("start", session.start);
                    sessionJson.put("end", session.end);
                    sessionJson.put("deviceType", session.deviceType);
                    sessionJson.put("deviceCode", session.deviceCode);
                    sessionJson.put("systemVersion", session.systemVersion);
                    sessionJson.put("appVersion", session.appVersion);
                    sessionsJson.put(sessionJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                root.put("sessions", sessionsJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray eventsJson = new JSONArray();
            // Every event read is included; events have no duration filter like sessions.
            for (EventRecord event : events) {
                try {
                    JSONObject eventJson = new JSONObject();
                    eventJson.put("sessionId", event.sessionId);
                    eventJson.put("module", event.module);
                    eventJson.put("eventType", event.eventType);
                    eventJson.put("eventDetail", event.eventDetail);
                    eventJson.put("eventId", event.eventId);
                    eventJson.put("conferenceGroup", event.conferenceGroup);
                    eventJson.put("conference", event.conference);
                    eventJson.put("deviceType", event.deviceType);
                    eventJson.put("deviceCode", event.deviceCode);
                    eventJson.put("systemVersion", event.systemVersion);
                    eventJson.put("appVersion", event.appVersion);
                    eventJson.put("createdAt", event.createdAt);
                    eventsJson.put(eventJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                root.put("events", eventsJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            root.toString();

            // The request goes out only when apiUrl is non-empty and does not contain the text
            // null; otherwise the flag is cleared and the rows wait for a later call.
            if (!TextUtils.isEmpty(MKApp.instance.getAccountInfo().apiUrl) && !MKApp.instance.getAccountInfo().apiUrl.contains("null")) {

                // Posts the JSON body to the statistics endpoint, with whatever buildLangQuery
                // returns appended to the URL.
                Call request = that.postJson(MKApp.instance.getAccountInfo().apiUrl + "/statistics/send.json" + that.buildLangQuery(), root);

                // The callback gets the exact lists that were read, so only those rows are deleted
                // after success; events inserted in the meantime survive.
                SyncCallback callback = new SyncCallback(that, sessions, events);
                // enqueue returns at once, and OkHttp later runs the callback on its own thread,
                // which then clears syncing.
                request.enqueue(callback);
            } else {
                that.syncing = false;
            }

        } else {
            if (sessions.size() != 0 && events.size() != 0 && System.currentTimeMillis() - lastSync < 15 * 60 * 1000) {
                long seconds = (15 * 60 * 1000 - (System.currentTimeMillis() - lastSync)) / 1000;
            }

            // Either nothing is pending or the window has not passed; the flag is cleared so a
            // later startUpload can try again.
            that.syncing = false;
        }
    }

}
