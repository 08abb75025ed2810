/*
 * Serializable tournament record with its rules, status code, team limits and counts, prizes, and
 * its rounds held as a list of Quiz objects.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Tournament implements Serializable {
    public int id;

    public int categoryId;

    public int startYear;

    public String name;

    public String description;

    public String rules;

    public String photo;

    public int status;

    public int maxTeams;

    public int teamsCount;

    public int duration;

    public String prizes;

    public ArrayList<Quiz> rounds;
}
