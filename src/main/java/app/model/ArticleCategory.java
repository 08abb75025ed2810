package app.model;

import java.io.Serializable;

/**
 * A news category, with its voting window when articles can be voted on.
 */
public class ArticleCategory implements Serializable {
    public int id;

    public String name;

    public String description;

    public int position;

    public int voteStartsAt;

    public int voteEndsAt;

    public boolean showPublishedDate;

    public int voteable;

    public int voteMax;

    public String status;

    public String groupIds;
}
