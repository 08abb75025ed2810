/*
 * Serializable, cloneable place record; formatAddress joins the street, house number, city and
 * region into one display line, and several accessors read or write other address fields under
 * different names.
 */
package app.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class Place implements Serializable, Cloneable {
    public int id;

    public String title;

    public String description;

    public String city;

    public String locality;

    public String district;

    public String region;

    public String postalCode;

    public String streetName;

    public String streetType;

    public String houseNumber;

    public String building;

    public String entrance;

    public String phone;

    public String website;

    public double latitude;

    public double longitude;

    public int capacity;

    public String formatAddress(){
        StringBuilder address = new StringBuilder();
        // The street part is written only when streetType is set, and streetName follows after a
        // space without its own check.
        if(!TextUtils.isEmpty(streetType)) {
            address.append(streetType).append(" ").append(streetName);
        }
        if(!TextUtils.isEmpty(houseNumber)) {
            address.append("/").append(houseNumber);
        }
        if(!TextUtils.isEmpty(city)) {
            if (address.length() == 0) {
                address.append(city);
            }else {
                address.append(", ").append(city);
            }
        }
        // Example: streetType "St", streetName "Main", houseNumber "5", city "Town", region
        // "North" gives "St Main/5, Town North"; with no city it gives "St Main/5, North", and
        // with nothing before it the region stands alone.
        if(!TextUtils.isEmpty(region)) {
            if (address.length() == 0) {
                address.append(region);
            } else if (!TextUtils.isEmpty(city)) {
                address.append(" ").append(region);
            } else {
                address.append(", ").append(region);
            }
        }
        return address.toString();
    }

    @NonNull
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** The server's status flag ("d" marks a deleted entry). */
    public String status;

    /**
     * The icon lives in website, so setIcon replaces the website value; likewise getLink reads
     * locality and getEmail reads postalCode.
     */
    public String getIcon() { return website; }

    public void setIcon(String icon) { website = icon; }

    public String getLink() { return locality; }

    public String getEmail() { return postalCode; }
}
