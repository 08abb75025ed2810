/*
 * Background thread that marks the most recent session row as ended at a given time and then
 * starts an upload. On any exception it uses up one attempt from the shared counter and starts a
 * new closer with the same end time. It prints the stack trace only once the attempts run out.
 */
package app.session.store;

public class SessionCloser extends Thread {
    public final LogManager manager;

    public final int endTime;

    public final LogManager.RetryCounter counter;

    public SessionCloser(LogManager that, String name, int endTime, LogManager.RetryCounter counter) {
        super(name);

        this.manager = that;
        this.endTime = endTime;
        this.counter = counter;
    }

    @Override
    public void run() {
        super.run();
        try {
            SessionDao2 sessionDao = (SessionDao2) this.manager.database.sessionDao();

            SessionRecord session = sessionDao.findLatest();
            // With no session rows, nothing is updated, but the upload still starts.
            if (session != null) {
                session.end = endTime;
                session.ended = true;
                ((SessionDao2) this.manager.database.sessionDao()).update(new SessionRecord[]{session});
            }

            // Called after the update so the session just ended is included in the upload read.
            this.manager.startUpload();
        } catch (Exception e) {
            this.counter.remaining--;
            if (counter.remaining > 0) {
                new SessionCloser(manager, "LogManager", this.endTime, counter).start();
            } else {
                e.printStackTrace();
            }
        }
    }
}
