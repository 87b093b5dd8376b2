/*
 * Holds a user of the engine's own store: first and last name, display name, password, email and
 * tenant. Flowable inserts, loads and updates it as a row and decides on updates by comparing the
 * persistent state map with the one captured when the user was loaded.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * User of the engine's own identity store. The password is kept as encoded by the password encoder.
 */
public class DesignUserEntityImpl extends AbstractEntityNoRevision implements DesignUserEntity {

    protected String firstName;
    protected String lastName;
    protected String displayName;
    protected String password;
    protected String email;
    protected String tenantId;

    @Override
    public Object getPersistentState() {
        // The password is part of the compared state, so storing a newly encoded password on its
        // own is enough to mark the user for update. The same holds for each of the other five
        // fields listed.
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("firstName", firstName);
        persistentState.put("lastName", lastName);
        persistentState.put("displayName", displayName);
        persistentState.put("password", password);
        persistentState.put("email", email);
        persistentState.put("tenantId", tenantId);
        return persistentState;
    }

    @Override
    public String getIdPrefix() {
        return "";
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        // The string is stored exactly as given, since nothing here encodes or checks it, so it
        // must already be in the encoded form.
        this.password = password;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
