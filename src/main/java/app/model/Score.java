/*
 * Plain record of a named score with its value and its allowed minimum and maximum.
 */
package app.model;

public class Score {
    public int id;

    public String name;

    public String description;

    public int value;

    public int minValue;
    public int maxValue;
}
