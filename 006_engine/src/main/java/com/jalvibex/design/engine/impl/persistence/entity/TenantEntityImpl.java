/*
 * Stores a tenant record with a name, description and creation time, on Flowable's revisioned
 * entity base. Only the name and description are in its state snapshot.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntity;

/**
 * Tenant of the design engine. Its id is the tenant id used everywhere else.
 */
public class TenantEntityImpl extends AbstractEntity implements TenantEntity {

    protected String name;
    protected String description;
    protected Date createdAt;

    @Override
    public Object getPersistentState() {
        // createdAt is left out of the map, so changing only that field on a loaded tenant is not
        // seen as a change by Flowable's update check.
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("name", name);
        persistentState.put("description", description);
        return persistentState;
    }

    @Override
    public String getIdPrefix() {
        // The empty prefix leaves generated ids without anything added in front.
        return "";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
