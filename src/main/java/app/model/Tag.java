/*
 * Plain record pairing a tag id with its name.
 */
package app.model;

public class Tag {
    public int id;

    public String name;
}
