/*
 * Holds a user's id, first, last and display name, email and tenant as plain mutable fields; the
 * DesignUser getters return them and the public setters fill them in.
 */
package com.jalvibex.design.engine.impl.idm.ldap;

import com.jalvibex.design.engine.api.idm.DesignUser;

/**
 * A user read from an LDAP entry. It carries no password.
 */
public class DesignLdapUser implements DesignUser {

    /**
     * Nothing is checked or defaulted, and displayName is stored separately rather than built from
     * first and last name, so any unset value reads back as null.
     */
    protected String id;
    protected String firstName;
    protected String lastName;
    protected String displayName;
    protected String email;
    protected String tenantId;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns null whatever was set, because the class has no password field or setter; any
     * password comparison against this user gets null.
     */
    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
