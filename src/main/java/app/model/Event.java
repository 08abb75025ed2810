/*
 * Serializable event record with its place object and its start and end dates kept as strings.
 */
package app.model;

import java.io.Serializable;

public class Event implements Serializable {
    public int id;

    public String name;

    public String description;

    public String photo;

    public String video;

    public int typeId;

    public Place place;

    public String startDate;
    public String endDate;
}
