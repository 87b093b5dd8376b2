/*
 * Mutable response bean describing an installed plugin: id, key, version, owning tenant, a global
 * flag, name, description, and the release and installation instants. Every setter stores its
 * value unchanged.
 */
package com.jalvibex.design.rest.service.api.plugin;

import java.time.Instant;

public class PluginResponse {

    protected String id;
    protected String key;
    protected String version;
    protected String tenantId;
    /**
     * A primitive, so it reads false until set and cannot be null, while tenantId stays null when
     * unset.
     */
    protected boolean global;
    protected String name;
    protected String description;
    /**
     * Both instants are UTC points with no zone and stay null until set; ordering or display is
     * left to callers.
     */
    protected Instant releaseDate;
    protected Instant installationDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public boolean isGlobal() {
        return global;
    }

    public void setGlobal(boolean global) {
        this.global = global;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Instant getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(Instant releaseDate) {
        this.releaseDate = releaseDate;
    }

    public Instant getInstallationDate() {
        return installationDate;
    }

    public void setInstallationDate(Instant installationDate) {
        this.installationDate = installationDate;
    }
}
