/*
 * Serializable tier level with its point range, name and icon.
 */
package app.model;

import java.io.Serializable;

public class Tier implements Serializable {
    public int id;

    public String name;

    public int level;

    public int minPoints;

    public int maxPoints;

    public String icon;
}
