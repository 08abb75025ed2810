/*
 * Serializable record of one activity; ActivityDao binds every field except detail into the
 * Activity table, storing the two booleans as 1 or 0.
 */
package app.model;

import java.io.Serializable;

public class Activity2 implements Serializable {
    public int id;

    public int categoryId;

    public String name;

    public String description;

    public int position;

    public String photo;

    public String video;

    public int start;

    public int end;

    public boolean canRegister;

    public int amountLimit;

    public int usedCounter;

    public int registered;

    public boolean hideDates;

    public String detail;
}
