package app.model;

import java.io.Serializable;

/**
 * A category of speakers, with its colours.
 */
public class SpeakerCategory implements Serializable {
    public int id;

    public String name;

    public String color;

    public int textColor;

    public int position;

    public String status;

    public String description;

    public int voteStartsAt;

    public int voteEndsAt;

    public boolean showPublishedDate;

    public int voteable;

    public int voteMax;

    public String groupIds;

    public int bgColor;

    /** The text colour as sent, e.g. "#FFFFFF"; textColor holds it parsed. */
    public String textHex;

    public String getBgHex() { return color; }

    public void setBgHex(String hex) { color = hex; }
}
