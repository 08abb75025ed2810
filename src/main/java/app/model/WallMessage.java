package app.model;

import java.io.Serializable;

/**
 * A wall post: text, optional photo or video, author, counts and the like state of the current user.
 */
public class WallMessage implements Serializable {
    public int id;

    public String text;

    public String photo;

    public String video;

    public int commentsCount;

    public int likesCount;

    public int createdBy;

    public int updatedAt;

    public int createdAt;

    public String status;

    public String usersLiked;

    public boolean liked;

    /**
     * The author, looked up from createdBy when the post is shown. Not stored.
     */
    public Participant author;

    /** Set once the post is the full copy (passed in whole or fetched from the server). Not stored. */
    public boolean isLoaded;

    /** Whether anyone liked the post. */
    public boolean getHasLikes() { return likesCount > 0; }
}
