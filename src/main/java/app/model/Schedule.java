package app.model;

public class Schedule {
    public int id;

    public String name;

    public String description;

    public String photo;

    public String video;

    public int position;

    /**
     * Defaults to false until it is set.
     */
    public boolean visible;

    /** The category colour as sent (kept in video). */
    public String getColor() { return video; }
}
