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

    /**
     * The server's row status; "d" marks a deleted comment. Not stored.
     */
    public String status;
}
