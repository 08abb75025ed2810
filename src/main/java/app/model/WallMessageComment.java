package app.model;

import java.io.Serializable;

public class WallMessageComment implements Serializable {
    public int id;

    public int wallId;

    public String text;

    public int createdBy;

    /**
     * WallMessageCommentDao does not write createdByName or author.
     */
    public String createdByName;

    public Participant author;

    public int updatedAt;
}
