/*
 * Records one model generation run and decides which of its fields count as changed for the
 * persistence layer. Callers fill the workspace side through setWorkspace and the package side
 * through setPackage. Both copy ids, keys, type and tenant out of the given objects. Name, prompt,
 * generation type, scope type, status and the two dates have plain setters. getPersistentState
 * builds the snapshot that the Flowable entity base compares between load and flush, so only the
 * fields put in that map can make a change count.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntity;

/**
 * Model generation run in a workspace, optionally for a package. Workspace key, package key and type
 * and tenant are read from the workspace and package model.
 */
public class ModelGenerationEntityImpl extends AbstractEntity implements ModelGenerationEntity {

    protected String workspaceId;
    protected String packageId;
    protected String name;
    protected String prompt;
    protected String generationType;
    protected String scopeType;
    protected String status;
    protected Date created;
    protected Date lastUpdated;
    protected String workspaceKey;
    protected String packageKey;
    protected PackageType packageType;
    protected String tenantId;

    /**
     * The map holds the fields an update writes. created is left out, and so are the values that
     * setWorkspace and setPackage copy other than the two ids, so changing only those does not
     * mark the entity as changed. workspaceId and packageId are included even though they have no
     * plain setter, so calling setWorkspace or setPackage with a different object does count as a
     * change.
     */
    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("workspaceId", workspaceId);
        persistentState.put("packageId", packageId);
        persistentState.put("name", name);
        persistentState.put("prompt", prompt);
        persistentState.put("generationType", generationType);
        persistentState.put("scopeType", scopeType);
        persistentState.put("status", status);
        persistentState.put("lastUpdated", lastUpdated);
        return persistentState;
    }

    @Override
    public String getIdPrefix() {
        return "";
    }

    /**
     * Copies id, key and tenant in one step so the three always come from the same workspace. A
     * null workspace throws a NullPointerException before any field changes.
     */
    @Override
    public void setWorkspace(Workspace workspace) {
        this.workspaceId = workspace.getId();
        this.workspaceKey = workspace.getKey();
        this.tenantId = workspace.getTenantId();
    }

    @Override
    public void setPackage(Model model) {
        this.packageId = model.getId();
        this.packageKey = model.getKey();
        this.packageType = PackageType.from(model.getModelType());
    }

    @Override
    public String getWorkspaceId() {
        return workspaceId;
    }

    @Override
    public String getPackageId() {
        return packageId;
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
    public String getPrompt() {
        return prompt;
    }

    @Override
    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    @Override
    public String getGenerationType() {
        return generationType;
    }

    @Override
    public void setGenerationType(String generationType) {
        this.generationType = generationType;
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
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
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
    public Date getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @Override
    public String getWorkspaceKey() {
        return workspaceKey;
    }

    @Override
    public String getPackageKey() {
        return packageKey;
    }

    @Override
    public PackageType getPackageType() {
        return packageType;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }
}
