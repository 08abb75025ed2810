/*
 * Serializable content record whose fields Gson maps from JSON keys of the same names; Banner and
 * Story extend it without adding fields.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Content implements Serializable {
    @SerializedName("id")
    public int id;

    @SerializedName("type")
    public int type;

    @SerializedName("position")
    public int position;

    @SerializedName("photoAlbum")
    public int photoAlbum;

    @SerializedName("title")
    public String title;

    @SerializedName("status")
    public String status;

    @SerializedName("photo")
    public String photo;

    @SerializedName("photoOriginal")
    public String photoOriginal;

    @SerializedName("video")
    public String video;

    @SerializedName("version")
    public int version;

    /**
     * Returns the title as the object's text, so anything printing this object shows its title; it
     * is null when title is unset.
     */
    @Override
    public String toString() {
        return title;
    }
}
