package app.model;

import java.io.Serializable;

/**
 * A category of speakers, with its colours.
 */
public class SpeakerCategory implements Serializable {
    public int id;

    public String name;

    public String color;

    public String textColor;

    public int position;

    public String status;

    public String description;

    public int voteStartsAt;

    public int voteEndsAt;

    public boolean showPublishedDate;

    public int voteable;

    public int voteMax;

    public String groupIds;

    public String bgColor;
}
