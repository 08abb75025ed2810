package app.model;

import java.io.Serializable;

/**
 * A news article of a category.
 */
public class Article implements Serializable {
    public int id;

    public String title;

    public String shortDescription;

    public String description;

    public int categoryId;

    public String photo;

    public String video;

    public String videoAlt;

    public int publishedAt;

    public String status;

    /** The page an RSS feed item links to; server articles have none. */
    public String link;
}
