/*
 * Plain record of one contact's name, reach details and type code.
 */
package app.model;

public class Contact {
    public long id;

    public String name;

    public String phone;

    public String address;

    public String email;

    public int type;
}
