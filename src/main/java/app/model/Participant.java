package app.model;

import java.io.Serializable;

/**
 * An event participant as stored in the Participant table: names, photo, company, social links,
 * tags and points.
 */
public class Participant implements Serializable {
    public int id;

    public String nick;

    public String firstName;

    public String lastName;

    public String title;

    public String company;

    public String bio;

    public String status;

    public String photo;

    public String socialFacebook;

    public String socialGoogle;

    public String socialTwitter;

    public String socialLinkedIn;

    public String socialEmail;

    public String socialYoutube;

    public String socialInstagram;

    public String socialXing;

    public String socialEndomondo;

    public String socialLink;

    public String phoneNumber;

    public String vatId;

    public String tags;

    public int points;

    public int checkedIn;

    public int isPublic;

    public int gamificationPoints;

    /**
     * "First Last" when the participant has a name, otherwise the nick.
     */
    public String displayName() {
        String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        return name.isEmpty() ? (nick == null ? "" : nick) : name;
    }

    public String getName() { return displayName(); }

    /**
     * Job title and company joined by ", " (empty parts left out), e.g. "CTO, Nordic Networks".
     */
    public String description() {
        boolean hasTitle = title != null && !title.trim().isEmpty();
        boolean hasCompany = company != null && !company.trim().isEmpty();
        if (hasTitle && hasCompany) return title.trim() + ", " + company.trim();
        return hasTitle ? title.trim() : (hasCompany ? company.trim() : "");
    }

    public String getDescription() { return description(); }

    /** The profile's detail line: the same as description(). */
    public String details() { return description(); }
}
