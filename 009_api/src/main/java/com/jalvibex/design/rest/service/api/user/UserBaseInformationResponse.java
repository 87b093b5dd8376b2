/*
 * Mutable response bean with the basic identity of a user: id, first and last name and display
 * name. Each field is null until set and is stored unchecked.
 */
package com.jalvibex.design.rest.service.api.user;

public class UserBaseInformationResponse {

    protected String id;
    protected String firstName;
    protected String lastName;
    protected String displayName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
