/*
 * Named setting with an int value and an enabled flag; name is marked non-null.
 */
package app.model;

import androidx.annotation.NonNull;

public class Setting {
    @NonNull
    public String name;

    public int value;

    public boolean enabled;
}
