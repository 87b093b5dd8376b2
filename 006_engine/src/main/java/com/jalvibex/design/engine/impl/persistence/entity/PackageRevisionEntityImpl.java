/*
 * Stores one revision of a package: a revision key, description, creator, creation time and the
 * exported bytes, plus package and workspace details copied from the package model. setPackage is
 * the only way to fill those copied fields. It reads all seven from the one model, including
 * workspace id, key and tenant, so these come from the package model rather than from a separate
 * workspace lookup. Only key and description enter the persisted state, so they are the only
 * fields whose change the Flowable entity base notices after insert.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.runtime.Model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * Exported state of a package at one revision key. The package, workspace and tenant details are
 * read from the package model and its workspace.
 */
public class PackageRevisionEntityImpl extends AbstractEntityNoRevision implements PackageRevisionEntity {

    protected String key;
    protected String description;
    protected Date created;
    protected String createdBy;
    protected byte[] exportBytes;
    protected String packageId;
    protected String workspaceId;
    protected String packageKey;
    protected String packageName;
    protected PackageType packageType;
    protected String workspaceKey;
    protected String tenantId;

    /**
     * Export bytes, creation data and the package details are written on insert but left out here,
     * so a later change to any of them alone does not count as a change.
     */
    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("key", key);
        persistentState.put("description", description);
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
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public void setCreated(Date created) {
        this.created = created;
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
    public byte[] getExportBytes() {
        return exportBytes;
    }

    @Override
    public void setExportBytes(byte[] exportBytes) {
        this.exportBytes = exportBytes;
    }

    /**
     * A null model throws before any field is set. Otherwise all seven fields are overwritten
     * together, and the package type is derived from the model's model type through
     * PackageType.from.
     */
    @Override
    public void setPackage(Model packageModel) {
        this.packageId = packageModel.getId();
        this.packageKey = packageModel.getKey();
        this.packageName = packageModel.getName();
        this.packageType = PackageType.from(packageModel.getModelType());
        this.workspaceId = packageModel.getWorkspaceId();
        this.workspaceKey = packageModel.getWorkspaceKey();
        this.tenantId = packageModel.getTenantId();
    }

    @Override
    public String getPackageId() {
        return packageId;
    }

    @Override
    public String getWorkspaceId() {
        return workspaceId;
    }

    @Override
    public String getPackageKey() {
        return packageKey;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public PackageType getPackageType() {
        return packageType;
    }

    @Override
    public String getWorkspaceKey() {
        return workspaceKey;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }
}
