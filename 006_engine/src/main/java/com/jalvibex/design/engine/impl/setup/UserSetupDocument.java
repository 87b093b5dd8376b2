/*
 * Holds one user entry of a tenant setup: a login plus first, last and display names and an email,
 * exposed through getters only. Any field that is never filled stays null.
 */
package com.jalvibex.design.engine.impl.setup;

/**
 * A user within a tenant setup document, identified by its login.
 */
public class UserSetupDocument {

    protected String login;
    protected String firstName;
    protected String lastName;
    protected String displayName;
    protected String email;

    public String getLogin() {
        return login;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
