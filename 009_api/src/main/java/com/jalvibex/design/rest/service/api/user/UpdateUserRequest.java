/*
 * Mutable request bean with the user fields that can be changed: names, display name, email and
 * two privilege flags.
 */
package com.jalvibex.design.rest.service.api.user;

/**
 * A null flag leaves that privilege unchanged.
 */
public class UpdateUserRequest {

    protected String firstName;
    protected String lastName;
    protected String displayName;
    protected String email;
    /**
     * Boxed rather than primitive so that null can be told apart from false; unboxing getAdmin or
     * getFormComponentDeveloper directly throws NullPointerException when the value is null.
     */
    protected Boolean admin;
    protected Boolean formComponentDeveloper;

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getAdmin() {
        return admin;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }

    public Boolean getFormComponentDeveloper() {
        return formComponentDeveloper;
    }

    public void setFormComponentDeveloper(Boolean formComponentDeveloper) {
        this.formComponentDeveloper = formComponentDeveloper;
    }
}
