package app.model;

import f0.c.e.q.b;

import java.io.Serializable;

public class Content implements Serializable {
    @b("id")
    public int id;

    @b("type")
    public int type;

    @b("position")
    public int position;

    @b("photoAlbum")
    public int photoAlbum;

    @b("title")
    public String title;

    @b("status")
    public String status;

    @b("photo")
    public String photo;

    @b("photoOriginal")
    public String photoOriginal;

    @b("video")
    public String video;

    @b("version")
    public int version;

    /**
     * Returns title, so a null title gives null. Banner and Story inherit this.
     */
    @Override
    public String toString() {
        return title;
    }
}
