/*
 * Holds one link from a plugin to a scope, identified by scope id and scope type within a tenant.
 * The plugin is named both by key and by plugin id, and a useFixVersion flag goes with them. Every
 * field has a plain getter and setter, and all six go into the persisted-state map. So changing
 * any one of them, including the flag, counts as a change for the Flowable entity base.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * Links a plugin to a scope, either to a fixed version or to the latest one.
 */
public class PluginLinkEntityImpl extends AbstractEntityNoRevision implements PluginLinkEntity {

    protected String pluginKey;
    protected String pluginId;
    protected String scopeId;
    protected String scopeType;
    protected String tenantId;
    /**
     * A primitive boolean, so a new link reads as false until setUseFixVersion(true) is called. It
     * enters the persisted-state map boxed as a Boolean.
     */
    protected boolean useFixVersion;

    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("pluginKey", pluginKey);
        persistentState.put("pluginId", pluginId);
        persistentState.put("scopeId", scopeId);
        persistentState.put("scopeType", scopeType);
        persistentState.put("tenantId", tenantId);
        persistentState.put("useFixVersion", useFixVersion);
        return persistentState;
    }

    @Override
    public String getIdPrefix() {
        return "";
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    @Override
    public void setPluginKey(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    @Override
    public String getPluginId() {
        return pluginId;
    }

    @Override
    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    @Override
    public String getScopeId() {
        return scopeId;
    }

    @Override
    public void setScopeId(String scopeId) {
        this.scopeId = scopeId;
    }

    @Override
    public String getScopeType() {
        return scopeType;
    }

    @Override
    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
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
    public boolean isUseFixVersion() {
        return useFixVersion;
    }

    @Override
    public void setUseFixVersion(boolean useFixVersion) {
        this.useFixVersion = useFixVersion;
    }
}
