package app.model;

import java.util.ArrayList;

public class Feature {
    /**
     * Leaves title, description, photo and link null, with priority 0, enabled true and featured
     * false.
     */
    public Feature(int id, boolean pinned, int type){
        this.id = id;
        this.type = type;
        this.pinned = pinned;
    }

    /**
     * The fixed id check below runs after the featured argument is stored, so it overrides that
     * argument.
     */
    public Feature(int id, String title, String description, ArrayList<Integer> categoryIds, String photo, int sortOrder, boolean featured, int priority, String link, boolean pinned){
        this.id = id;
        this.title = title;
        this.description = description;
        this.categoryIds = categoryIds;
        this.photo = photo;
        this.featured = featured;
        // A drawer item's type is its menu type, the id it is found by.
        this.type = id;
        this.sortOrder = sortOrder;
        this.priority = priority;
        this.link = link;
        this.pinned = pinned;
        // These ids are always marked as featured
        if (id == 14 || id == 19 || id == 23 || id == 26 ||
                id == 33 || id == 25 || id == 13 || id == 34) {
            this.featured = true;
        }
    }

    public final int id;

    public final int type;

    public String title;

    public String description;

    public ArrayList<Integer> categoryIds;

    public String photo;

    public int priority = 0;

    public boolean pinned;

    public boolean featured;

    public boolean enabled = true;

    public String link;

    public boolean selected;

    /** Position in the drawer; SortOrderComparator sorts by it. */
    public int sortOrder;
}
