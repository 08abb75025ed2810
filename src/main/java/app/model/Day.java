/*
 * One calendar day of sessions: its date, start and end times, and a session list initialised
 * empty.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Day implements Serializable {
    public Date date;

    public long startTime;
    public long endTime;

    public ArrayList<Session> items = new ArrayList<>();
}
