/*
 * Holds a username and password pair as plain mutable strings.
 */
package app.model;

public class Credentials {
    public String username;

    public String password;
}
