/*
 * Adds setters to the read-only user view. There is no id setter here; the id setter comes from
 * the generic entity.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.idm.DesignUser;

import org.flowable.common.engine.impl.persistence.entity.Entity;

/**
 * Writable user of the design engine's own identity store.
 */
public interface DesignUserEntity extends Entity, DesignUser {

    void setFirstName(String firstName);

    void setLastName(String lastName);

    void setDisplayName(String displayName);

    void setPassword(String password);

    void setEmail(String email);

    void setTenantId(String tenantId);
}
