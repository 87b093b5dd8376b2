/*
 * Stores a workspace record scoped to a tenant. It carries a key, name and description,
 * visibility, an optional shared workspace id, create and update audit fields, and the package
 * type it allows. Flowable compares the persistent state map to detect updates, and that map
 * leaves out createdAt and createdBy. Changing only those two fields on a loaded workspace is
 * therefore not registered as an update, while updatedAt and updatedBy are compared.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.PackageType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntity;

/**
 * Workspace of a tenant, unique by key within the tenant.
 */
public class WorkspaceEntityImpl extends AbstractEntity implements WorkspaceEntity {

    protected String key;
    protected String tenantId;
    protected String name;
    protected String description;
    protected String visibility;
    protected String sharedWorkspaceId;
    protected Date createdAt;
    protected String createdBy;
    protected Date updatedAt;
    protected String updatedBy;
    protected PackageType allowedPackageType;

    @Override
    public Object getPersistentState() {
        // The map holds nine of the eleven fields. Only what is put here counts when Flowable
        // decides whether the loaded workspace changed, so a new field must be added here or edits
        // to it alone go unnoticed.
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("key", key);
        persistentState.put("tenantId", tenantId);
        persistentState.put("name", name);
        persistentState.put("description", description);
        persistentState.put("visibility", visibility);
        persistentState.put("sharedWorkspaceId", sharedWorkspaceId);
        persistentState.put("updatedAt", updatedAt);
        persistentState.put("updatedBy", updatedBy);
        // The enum constant itself goes into the map. Enum constants are singletons, so the
        // comparison is by identity and a changed package type is detected.
        persistentState.put("allowedPackageType", allowedPackageType);
        return persistentState;
    }

    @Override
    public String getIdPrefix() {
        // An empty prefix: ids get nothing put in front of them.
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
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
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
    public String getVisibility() {
        return visibility;
    }

    @Override
    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    @Override
    public String getSharedWorkspaceId() {
        return sharedWorkspaceId;
    }

    @Override
    public void setSharedWorkspaceId(String sharedWorkspaceId) {
        this.sharedWorkspaceId = sharedWorkspaceId;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public String getCreatedBy() {
        return createdBy;
    }

    @Override
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public String getUpdatedBy() {
        return updatedBy;
    }

    @Override
    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    @Override
    public PackageType getAllowedPackageType() {
        return allowedPackageType;
    }

    @Override
    public void setAllowedPackageType(PackageType allowedPackageType) {
        this.allowedPackageType = allowedPackageType;
    }
}
