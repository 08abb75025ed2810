/*
 * Serializable slot board whose Partner array is sized once to capacity, with every slot starting
 * null, beside an extraSlots list that starts empty.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SlotBoard implements Serializable {
    public final int capacity;
    public final Partner[] slots;
    public final ArrayList<Partner> extraSlots = new ArrayList<>();

    public int count;
    public boolean locked;
    public String title;

    public SlotBoard(int capacity) {
        this.capacity = capacity;
        slots = new Partner[capacity];
    }
}
