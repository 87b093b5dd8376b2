/*
 * Plain field holder for a project row. Unlike the model entities, it stores workspaceKey and
 * tenantId itself, keeps two bundle hashes, and lets getPersistentState drive the engine's update
 * detection. The empty id prefix leaves generated ids bare.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * Custom component project of a tenant.
 */
public class CustomComponentProjectEntityImpl extends AbstractEntityNoRevision implements CustomComponentProjectEntity {

    protected String key;
    protected String name;
    protected String state;
    /**
     * This hash is kept apart from installedBundleHash, and resource lookups also take a bundle
     * hash alongside the project id.
     */
    protected String uploadedBundleHash;
    protected String installedBundleHash;
    protected String description;
    protected Date createDate;
    /**
     * Stays null until setInstallationDate is called; nothing in this class fills it when the
     * state changes.
     */
    protected Date installationDate;
    protected String appKey;
    protected String workspaceKey;
    protected String tenantId;

    /**
     * Puts all eleven fields into the snapshot, including both hashes, installationDate,
     * workspaceKey and tenantId, so changing any one of them after load makes the engine issue an
     * update. Example: calling setInstalledBundleHash on a loaded project changes only that key,
     * and the next flush writes the row. The two Dates go in by reference, so changing a Date
     * object in place also changes the load snapshot and is not detected.
     */
    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("key", key);
        persistentState.put("name", name);
        persistentState.put("state", state);
        persistentState.put("uploadedBundleHash", uploadedBundleHash);
        persistentState.put("installedBundleHash", installedBundleHash);
        persistentState.put("description", description);
        persistentState.put("createDate", createDate);
        persistentState.put("installationDate", installationDate);
        persistentState.put("appKey", appKey);
        persistentState.put("workspaceKey", workspaceKey);
        persistentState.put("tenantId", tenantId);
        return persistentState;
    }

    /**
     * With an empty prefix, project ids are the bare generated ids.
     */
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
    public String getState() {
        return state;
    }

    @Override
    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String getUploadedBundleHash() {
        return uploadedBundleHash;
    }

    @Override
    public void setUploadedBundleHash(String uploadedBundleHash) {
        this.uploadedBundleHash = uploadedBundleHash;
    }

    @Override
    public String getInstalledBundleHash() {
        return installedBundleHash;
    }

    @Override
    public void setInstalledBundleHash(String installedBundleHash) {
        this.installedBundleHash = installedBundleHash;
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
    public Date getCreateDate() {
        return createDate;
    }

    @Override
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    @Override
    public Date getInstallationDate() {
        return installationDate;
    }

    @Override
    public void setInstallationDate(Date installationDate) {
        this.installationDate = installationDate;
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public String getWorkspaceKey() {
        return workspaceKey;
    }

    @Override
    public void setWorkspaceKey(String workspaceKey) {
        this.workspaceKey = workspaceKey;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    /**
     * tenantId is one half of the key-and-tenant pair that
     * findCustomComponentProjectByKeyAndTenantId searches by.
     */
    @Override
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
