/*
 * Section record that Gson fills from JSON keys of the same names; showInGeneral and onlyLogged
 * arrive as ints rather than booleans, and size stays a string.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class Section {
    @SerializedName("id")
    public int id;

    @SerializedName("agendaItemId")
    public int agendaItemId;

    @SerializedName("position")
    public int position;

    @SerializedName("name")
    public String name;

    @SerializedName("size")
    public String size;

    @SerializedName("status")
    public String status;

    @SerializedName("showInGeneral")
    public int showInGeneral;

    @SerializedName("onlyLogged")
    public int onlyLogged;

    @SerializedName("url")
    public String url;
}
