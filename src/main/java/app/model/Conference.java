package app.model;

import java.io.Serializable;

/**
 * An event (conference) of a group, as listed by the event switcher.
 */
public class Conference implements Serializable {
    public String name;

    public String slug;

    public String startDate;

    public String endDate;

    public String photo;

    public String city;

    public String terms;

    public String termsLabel;

    public String splash480;

    public String splash640;

    public String splash750;

    public String splash1242;

    public String splash1242Tall;

    public int securityMode;

    public boolean canRegister;

    public int registerType;

    public boolean securedByCode;

    public String groupGuid;

    /** Whether opening the event needs the access code first. */
    public boolean getRequiresAccessCode() { return securedByCode; }
}
