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
}
