/*
 * Plain record of one feedback entry with its rating and read flag.
 */
package app.model;

public class Feedback {
    public int id;

    public String title;

    public String text;

    public int rating;

    public boolean read;
}
