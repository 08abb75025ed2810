package app.model;

import f0.c.e.q.b;

public class Section {
    @b("id")
    public int id;

    @b("agendaItemId")
    public int agendaItemId;

    @b("position")
    public int position;

    @b("name")
    public String name;

    @b("size")
    public String size;

    @b("status")
    public String status;

    /**
     * showInGeneral and onlyLogged are ints, not booleans, so any integer value can arrive.
     */
    @b("showInGeneral")
    public int showInGeneral;

    @b("onlyLogged")
    public int onlyLogged;

    @b("url")
    public String url;
}
