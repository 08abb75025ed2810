/*
 * OkHttp callback for one statistics upload; it holds the exact session and event lists that were
 * sent. A failed request keeps the rows for a later attempt. A successful one records lastSync and
 * deletes those rows, sessions first, each set in its own transaction.
 */
package app.session.store;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SyncCallback implements Callback {

    public final LogManager manager;
    public final List<SessionRecord> sessions;
    public final List<EventRecord> events;

    public SyncCallback(LogManager that, List<SessionRecord> sessions, List<EventRecord> events) {
        this.manager = that;
        this.sessions = sessions;
        this.events = events;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Only the flag is cleared; the rows stay stored and lastSync is unchanged, so the next
        // attempt is not held back by a new 15-minute window.
        this.manager.syncing = false;
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Every response is passed to readJson before its status is checked.
        this.manager.readJson(response);
        // Success here means an HTTP status from 200 to 299.
        if (response.isSuccessful()) {
            this.manager.prefs.putLong("lastSync", System.currentTimeMillis());
            try {
                SessionRecord[] arr2 = new SessionRecord[sessions.size()];
                this.sessions.toArray(arr2);
                EventRecord[] arr1 = new EventRecord[events.size()];
                this.events.toArray(arr1);

                SessionDao2 sessionDao = (SessionDao2) this.manager.database.sessionDao();
                sessionDao.__db.assertNotSuspendingTransaction();
                sessionDao.__db.beginTransaction();
                try {
                    // Rows are deleted by id; if this throws, the session deletion rolls back, the
                    // event deletion below is skipped, and both sets are sent again later.
                    sessionDao.__deletionAdapterOfSessionRecord.handleMultiple(arr2);
                    sessionDao.__db.setTransactionSuccessful();
                } finally {
                    sessionDao.__db.endTransaction();
                }
                EventDaoImpl eventDao = (EventDaoImpl) this.manager.database.eventDao();
                eventDao.__db.assertNotSuspendingTransaction();
                eventDao.__db.beginTransaction();
                try {
                    eventDao.__deletionAdapterOfEventRecord.handleMultiple(arr1);
                    eventDao.__db.setTransactionSuccessful();
                } finally {
                    eventDao.__db.endTransaction();
                }
            } catch (Exception ignored) {

            }
        }
        // Reached after every response, successful or not, so a new upload can start.
        this.manager.syncing = false;
    }
}
