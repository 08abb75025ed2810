package app.model;

import java.io.Serializable;

/**
 * The signed-in user's own profile, as the server returns it and the profile screens edit it.
 */
public class UserProfile implements Serializable {
    public int id;

    public String nick;

    public String contactEmail;

    public String socialFacebook;

    public String socialLinkedin;

    public String socialTwitter;

    public String socialYouTube;

    public String socialInstagram;

    public String socialXing;

    public String socialEndomondo;

    public String firstName;

    public String lastName;

    public String title;

    public String company;

    public String bio;

    public String photo;

    public String contactPhone;

    public String customType2;

    public boolean administratedByMM;

    public boolean changePassword;

    /** Tax id (NIP) given in the profile. */
    public String nip;

    /** Whether the profile is shown to other participants. */
    public boolean isPublic;

    public int getParticipantId() { return id; }

    public String getLogin() { return nick; }

    public String getName() { return displayName(); }

    public String displayName() {
        String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        return name.isEmpty() ? (nick == null ? "" : nick) : name;
    }
}
