package app.session.store;

/**
 * One row of the `Session` table of the statistics database: a run of the app from start to end,
 * with the device and conference it ran for. ended marks a closed session, sent one uploaded.
 */
public class SessionRecord {
    public int id;
    public int start;
    public int end;
    public String conferenceGroup;
    public String conference;
    public String deviceCode;
    public String systemVersion;
    public String appVersion;
    public int deviceType;
    public boolean ended;
    public boolean sent;
}
