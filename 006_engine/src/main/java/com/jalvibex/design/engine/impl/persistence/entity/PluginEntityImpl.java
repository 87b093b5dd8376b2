/*
 * Holds one installed plugin version with key, name, description, version text, release and
 * installation dates and tenant. The version is kept in two forms: the text in version, which is
 * persisted, and a parsed PluginVersion cached in pluginVersion, which is not. setVersion clears
 * the cache, getPluginVersion parses on demand, and setPluginVersion writes both, so the two forms
 * stay in step whichever setter is used.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntity;

/**
 * Installed plugin version, global when it has no tenant. The version is stored as text and as its
 * major, minor and patch numbers, which order the versions.
 */
public class PluginEntityImpl extends AbstractEntity implements PluginEntity {

    protected String key;
    protected String name;
    protected String description;
    protected String version;
    /**
     * Cache of PluginVersion.parse(version). Null means either not parsed yet or no version text.
     */
    protected PluginVersion pluginVersion;
    protected Date releaseDate;
    protected Date installationDate;
    protected String tenantId;

    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("key", key);
        persistentState.put("name", name);
        persistentState.put("description", description);
        persistentState.put("version", version);
        persistentState.put("releaseDate", releaseDate);
        persistentState.put("installationDate", installationDate);
        persistentState.put("tenantId", tenantId);
        return persistentState;
    }

    @Override
    public String getIdPrefix() {
        return "";
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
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
    public String getVersion() {
        return version;
    }

    @Override
    public void setVersion(String version) {
        this.version = version;
        // Clearing the cache means that a getPluginVersion call after setVersion parses the new
        // text instead of returning the old parsed value.
        this.pluginVersion = null;
    }

    @Override
    public PluginVersion getPluginVersion() {
        if (pluginVersion == null && version != null) {
            pluginVersion = PluginVersion.parse(version);
        }
        return pluginVersion;
    }

    /**
     * A null argument throws on toString after the cached field has already been set to null. Only
     * the text is in the persisted state, so a change made here is noticed through the new version
     * string.
     */
    @Override
    public void setPluginVersion(PluginVersion pluginVersion) {
        this.pluginVersion = pluginVersion;
        this.version = pluginVersion.toString();
    }

    @Override
    public Date getReleaseDate() {
        return releaseDate;
    }

    @Override
    public void setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    @Override
    public Date getInstallationDate() {
        return installationDate;
    }

    @Override
    public void setInstallationDate(Date installationDate) {
        this.installationDate = installationDate;
    }

    /**
     * Only null counts as global. A tenant id that is an empty string counts as a tenant.
     */
    @Override
    public boolean isGlobal() {
        return tenantId == null;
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
