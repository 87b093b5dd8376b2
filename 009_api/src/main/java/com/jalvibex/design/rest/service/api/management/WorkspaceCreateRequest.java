/*
 * Request body for creating a workspace. It holds the key, name, description, visibility, tenant
 * id and allowed PackageType without checking them.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.api.PackageType;

/**
 * A null visibility means public; a null tenantId means the caller's tenant.
 */
public class WorkspaceCreateRequest {

    protected String key;
    protected String name;
    protected String description;
    /**
     * A free String rather than an enum, so whatever value the client sends is stored here
     * unchanged.
     */
    protected String visibility;
    protected String tenantId;
    /**
     * Null unless it is set; this class supplies no default package type.
     */
    protected PackageType allowedPackageType;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public PackageType getAllowedPackageType() {
        return allowedPackageType;
    }

    public void setAllowedPackageType(PackageType allowedPackageType) {
        this.allowedPackageType = allowedPackageType;
    }
}
