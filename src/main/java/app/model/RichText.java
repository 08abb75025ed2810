/*
 * Pairs a Spannable text with a participant, a start–end range and an index.
 */
package app.model;

import android.text.Spannable;

public class RichText {
    public Spannable text;

    public Participant member;

    public int start;
    public int end;

    public int index;
}
