package app.session.store;

/**
 * One row of the `Event` table of the statistics database: a logged user action (module, type,
 * detail and item id) within a session, with the device and conference it happened in.
 */
public class EventRecord {
    public int id;
    public int sessionId;
    public int createdAt;
    public int module;
    public int eventType;
    public int eventDetail;
    public int eventId;
    public String conferenceGroup;
    public String conference;
    public String deviceCode;
    public String systemVersion;
    public String appVersion;
    public int deviceType;
}
