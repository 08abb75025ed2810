/*
 * Plain record of one question with its hint, position and type code.
 */
package app.model;

public class Question {
    public int id;

    public String text;

    public String hint;

    public int position;

    public int type;
}
