/*
 * Keeps a group's id, key, name, type and tenant in plain mutable fields, which the DesignGroup
 * getters return and the public setters fill in.
 */
package com.jalvibex.design.engine.impl.idm.microsoft.graph;

import com.jalvibex.design.engine.api.idm.DesignGroup;

/**
 * A group read from Microsoft Graph.
 */
public class DesignGraphGroup implements DesignGroup {

    /**
     * No value is checked or given a default, so a field that was never set reads back as null.
     */
    protected String id;
    protected String key;
    protected String name;
    protected String type;
    protected String tenantId;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
