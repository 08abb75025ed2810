/*
 * Background thread that starts a new session row. It first marks as ended each session that
 * findUnendedBefore returns for LogManager.sessionStart in seconds. It then inserts a fresh row
 * stamped with the current time, the device details and the current slug. A failure uses up one
 * attempt from the shared counter and starts a new rotator.
 */
package app.session.store;

import android.os.Build;

import java.util.List;

public class SessionRotator extends Thread {

    public final LogManager manager;

    public final LogManager.RetryCounter counter;

    public SessionRotator(LogManager that, String name, LogManager.RetryCounter counter) {
        super(name);

        this.manager = that;
        this.counter = counter;
    }

    @Override
    public void run() {
        super.run();
        try {
            SessionDao2 sessionDao = (SessionDao2) this.manager.database.sessionDao();
            List<SessionRecord> unended = sessionDao.findUnendedBefore((int) (LogManager.sessionStart / 1000));
            for (SessionRecord session : unended) {
                // Rows inserted below begin with end equal to start, so one never closed elsewhere
                // ends here at start + 1, and uploadPending then leaves it out of the payload for
                // lasting under five seconds.
                session.end += 1;
                session.ended = true;
            }
            SessionRecord[] arr = new SessionRecord[unended.size()];
            unended.toArray(arr);
            ((SessionDao2) this.manager.database.sessionDao()).update(arr);

            SessionRecord session = new SessionRecord();
            // Start and end begin equal; SessionCloser may later set the real end.
            session.start = session.end = (int) (System.currentTimeMillis() / 1000);
            // deviceUuid is stored here with its hyphens, unlike in the event rows.
            session.conferenceGroup = this.manager.deviceUuid;
            session.conference = this.manager.currentSlug;
            session.appVersion = "1.22.8";
            session.deviceCode = Build.MODEL;
            session.systemVersion = Build.VERSION.RELEASE;
            SessionDao2 insertDao = (SessionDao2) this.manager.database.sessionDao();
            insertDao.__db.assertNotSuspendingTransaction();
            insertDao.__db.beginTransaction();
            try {
                insertDao.__insertionAdapterOfSessionRecord.insert(new SessionRecord[]{session});
                insertDao.__db.setTransactionSuccessful();
            } finally {
                insertDao.__db.endTransaction();
            }
        } catch (Exception ignore) {
            this.counter.remaining--;
            if (counter.remaining > 0) {
                new SessionRotator(manager, "LogManager", counter).start();
            }
        }
    }
}
