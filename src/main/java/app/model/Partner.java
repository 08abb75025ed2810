package app.model;

import java.io.Serializable;

/**
 * A partner (exhibitor or sponsor) of the event, with links, booth and related people.
 */
public class Partner implements Serializable {
    public int id;

    public String name;

    public String description;

    public int partnerTypeId;

    public String photo;

    public int position;

    public String status;

    public String link;

    public String socialFacebook;

    public String socialTwitter;

    public String socialGoogle;

    public String socialLinkedIn;

    public String socialEmail;

    public String socialPhone;

    public String socialYouTube;

    public String socialInstagram;

    public String voivodeship;

    public String booth;

    public int parentPartnerId;

    public int exhibitorId;

    public int user;

    public String relatedUsers;

    public String shortDescription;

    public String materials;

    public String photos;

    /** Name of the partner's type (its section head in flat lists). Not stored. */
    public String category;
}
