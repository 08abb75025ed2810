package app.model;

import java.io.Serializable;

/**
 * An organiser contact of the event (also used for received notifications).
 */
public class Contact2 implements Serializable {
    public int id;

    public String name;

    public String description;

    public String email;

    public String phone;

    public int position;

    public String status;

    public String groupIds;

    public String photo;

    public int type;

    public String additionalDescription;

    public String address;

    public String descriptionText;

    /** The person's function, shown above the name (the server's additional_description). */
    public String getTitle() { return additionalDescription; }
}
