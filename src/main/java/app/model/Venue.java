package app.model;

import java.io.Serializable;

/**
 * Must stay Serializable because Session holds it as a field.
 */
public class Venue implements Serializable {
    public int id;

    public String name;

    public String address;

    public String city;

    public int capacity;

    public String phone;

    /** The room's colour, e.g. "#E3F2FD" (kept in address). */
    public String getColor() { return address; }

    public void setColor(String color) { address = color; }

    /** The room's text colour (kept in phone). */
    public String getTextColor() { return phone; }

    public void setTextColor(String color) { phone = color; }
}
