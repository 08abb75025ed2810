/*
 * Holds the current event's details as one serializable record: text for the event and its
 * activities, products and hotel-matching sections, start and end dates kept as strings, a website
 * link, social profile links, an enabled flag and addresses.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The current event's details: description, dates, links and addresses.
 */
public class Conference2 implements Serializable {
    public String id;

    public String descriptionText;

    public String endDate;

    public String link;

    public String name;

    public String socialFacebook;

    public String socialGoogle;

    public String socialTwitter;

    public String socialLinkedIn;

    public String socialEmail;

    public String socialYouTube;

    public String socialInstagram;

    public String startDate;

    public String activitiesDescription;

    public String productsDescription;

    public String hotelMatchingDescription;

    public String photo;

    public int enabled;

    public ArrayList<Place> addresses;
}
