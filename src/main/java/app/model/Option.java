/*
 * Serializable selectable option whose toString returns its title, so lists showing it display
 * that title.
 */
package app.model;

import java.io.Serializable;

public class Option implements Serializable {
    public int id;

    public String title;

    public String hint;

    public int position;

    public String code;

    @Override
    public String toString() {
        return title;
    }
}
