/*
 * Plain record of one activity category; ActivityCategoryDao stores every field but note.
 */
package app.model;

public class ActivityCategory {
    public int id;

    public String name;

    public int position;

    public String photo;

    public String note;
}
