package app.model;

import java.io.Serializable;

/**
 * A one-to-one meeting between the user and another participant, in a slot at a place.
 */
public class Meeting implements Serializable {
    public int id;

    public String description;

    public int start;

    public int end;

    public int invited;

    public int createdBy;

    public int placeId;

    public int meetingStatus;

    public int awaitsFrom;

    public String status;

    public Option place;

    /**
     * The other participant of the meeting, looked up when the meeting is shown. Not stored.
     */
    public Participant participant;

    /** Start of the meeting, in seconds. */
    public int getStartTime() { return start; }

    /** The participant who asked for the meeting. */
    public int getParticipantId() { return createdBy; }

    /** The invited participant. */
    public int getAlternateParticipantId() { return invited; }
}
