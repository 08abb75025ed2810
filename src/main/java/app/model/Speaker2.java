package app.model;

/**
 * Adds only rank to the inherited Participant fields.
 */
public class Speaker2 extends Participant {
    public int rank;
}
