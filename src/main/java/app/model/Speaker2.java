package app.model;

/**
 * Adds only rank to the inherited Participant fields.
 */
public class Speaker2 extends Participant {
    public int rank;

    /** The rank shown for the card when it is opened. */
    public int displayRank;

    /** The card's version on the server. */
    public int version;

    public String getJobTitle() { return title; }
}
