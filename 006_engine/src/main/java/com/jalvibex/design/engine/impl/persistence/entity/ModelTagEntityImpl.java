/*
 * Holds a tag's name and tenant, plus a relation count that is carried but never persisted, since
 * getPersistentState lists only name and tenantId.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * Tag of a tenant. The relation count is only filled by the lookup that counts the tagged models.
 */
public class ModelTagEntityImpl extends AbstractEntityNoRevision implements ModelTagEntity {

    protected String name;
    protected String tenantId;
    /**
     * A Long rather than a long, so it stays null unless the counting lookup sets it, and callers
     * must handle null. Changing it does not make the entity count as changed.
     */
    protected Long relationCount;

    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("name", name);
        persistentState.put("tenantId", tenantId);
        return persistentState;
    }

    @Override
    public String getIdPrefix() {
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
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public Long getRelationCount() {
        return relationCount;
    }

    @Override
    public void setRelationCount(Long relationCount) {
        this.relationCount = relationCount;
    }
}
