package app.model;

import java.io.Serializable;

/**
 * A group of events, with its registration settings, colours, splash images and policies.
 */
public class ConferenceGroup implements Serializable {
    public String guid;

    public String slug;

    public String name;

    public boolean canRegister;

    public int securityMode;

    public int registerType;

    public String privacyPolicy;

    public boolean resetPasswordBySms;

    public String androidVersionRequired;

    public String androidVersionRecommended;

    public String colorPrimary;

    public String colorPrimaryDark;

    public String colorPrimaryText;

    public String colorSecondaryText;

    public String colorAccent;

    public long lastTimestamp;

    public String splash480;

    public String splash640;

    public String splash750;

    public String splash1242;

    public String rodoPolicy;

    public String mmRodoPolicy;

    public String terms;

    public String termsLabel;

    public String splash1242Tall;

    /** The group's own data policy page (HTML), shown from the user screen. */
    public String getUrl() { return rodoPolicy; }

    /** The platform's data policy page (HTML), shown instead for a profile that is not public. */
    public String getFallbackUrl() { return mmRodoPolicy; }
}
