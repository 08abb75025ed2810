/*
 * Serializable quiz round tied to a session, with its point limits, time and attempt limits,
 * finished flag and question list.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Quiz implements Serializable {
    public int id;

    public int sessionId;

    public int roundNumber;

    public String title;

    public String description;

    public int points;

    public int timeLimit;

    public int maxAttempts;

    public int minPoints;

    public int maxPoints;

    public int correctCount;

    public boolean finished;

    public ArrayList<Question> questions;
}
