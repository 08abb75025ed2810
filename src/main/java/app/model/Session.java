/*
 * Serializable agenda session carrying schedule, registration, pricing, media and speaker data.
 * Many accessors read or write fields under other names rather than their own: stream settings sit
 * in language and subtitle, limits in maxParticipants and participantsCount, display texts in
 * slug, imageUrl and track, and speakers in choices. Because getOnline, setOnline, isFavorite and
 * setFavorite all use live, the online flag and the favorite mark are one value.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Session implements Serializable {
    public int id;

    public int typeId;

    public int categoryId;

    public boolean active;

    public boolean published;

    public int level;

    public String status;

    public String code;

    public String authorName;

    /**
     * Holds the speaker list that getSpeakersObjects returns.
     */
    public ArrayList<app.model.Speaker> choices;

    public String title;

    public String subtitle;

    public String description;

    public String note;

    public String photo;

    public String video;

    public String link;

    public boolean favorite;

    public boolean approved;

    public boolean recorded;

    public boolean live;

    public boolean selected;

    public int capacity;

    public String imageUrl;

    public String team;

    public String location;

    public String room;

    public boolean pinned;

    public int sortOrder;

    public int amountLimitPerRegister;

    /**
     * startDate and endDate are set independently; nothing here keeps them consistent.
     */
    public Date startDate;

    public Date endDate;

    public String language;

    public boolean paid;

    public double cost;

    public double discountedCost;

    public int maxParticipants;

    public int participantsCount;

    public boolean registrationOpen;

    public long createdAt;

    public long updatedAt;

    public int speakerId;

    public String speakerName;

    public String slug;

    public boolean archived;

    public long lastSyncedAt;

    public Venue venue;

    /** Joined speaker names, shown under the title (built by the agenda and speaker screens). Not stored. */
    public String track;

    public String getStreamUrl() { return language; }

    public String getStreamPassword() { return subtitle; }

    /**
     * The rate and questions switches come from approved and pinned, so changing those fields
     * changes what these report.
     */
    public boolean getRateEnabled() { return approved; }

    public boolean getQuestionsEnabled() { return pinned; }

    public boolean getOnline() { return live; }

    /**
     * Writes the same live field that setFavorite sets, so whichever call runs last decides both
     * getOnline and isFavorite.
     */
    public void setOnline(boolean online) { live = online; }

    /**
     * The overall limit and the used count map onto maxParticipants and participantsCount; only
     * the per-register limit is read from a field of its own name.
     */
    public int getAmountLimit() { return maxParticipants; }

    public int getAmountLimitPerRegister() { return amountLimitPerRegister; }

    public int getUsedCounter() { return participantsCount; }

    /**
     * The start-time and places texts are kept in slug and imageUrl, so writing them replaces
     * those values.
     */
    public String getStartTimeText() { return slug; }

    public void setStartTimeText(String text) { slug = text; }

    public String getPlacesText() { return imageUrl; }

    public void setPlacesText(String text) { imageUrl = text; }

    /** In the user's own agenda ("myAgendaItems"), as marked by DatabaseHelper.applyAgendaFavorites. */
    public boolean isFavorite() { return live; }

    public void setFavorite(boolean isFavorite) { live = isFavorite; }

    public String getSpeakersText() { return track; }

    public void setSpeakersText(String text) { track = text; }

    public ArrayList<app.model.Speaker> getSpeakersObjects() { return choices; }

    /** The category colour, "#" plus the stored value (kept in code). */
    public String getColor() { return code; }
}
