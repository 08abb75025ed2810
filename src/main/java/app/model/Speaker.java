package app.model;

import java.io.Serializable;

/**
 * A speaker, with biography, links and the user account behind the speaker if any.
 */
public class Speaker implements Serializable {
    public int id;

    public String name;

    public String firstName;

    public String lastName;

    public String prefix;

    public String description;

    public String title;

    public String photo;

    public int position;

    public String status;

    public int inList;

    public String socialFacebook;

    public String socialGoogle;

    public String socialTwitter;

    public String socialLinkedIn;

    public String socialEmail;

    public String socialPhone;

    public String socialYouTube;

    public String socialInstagram;

    public String link;

    public int user;

    public String descriptionText;

    public String socialLink;

    public String phoneNumber;

    public int userId;

    /**
     * True for a list row that only heads a speaker category; such a row carries just the
     * category's name and colours below. Not stored.
     */
    public boolean isHeader;

    public String categoryName;

    public int categoryBgColor;

    public int categoryTextColor;
}
