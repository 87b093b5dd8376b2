/*
 * Adds setters for the project fields, including tenantId and workspaceKey, to
 * CustomComponentProject and makes the type a Flowable Entity so the engine can store it.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;

import java.util.Date;

import org.flowable.common.engine.impl.persistence.entity.Entity;

/**
 * Writable custom component project, unique by key within a tenant.
 */
public interface CustomComponentProjectEntity extends Entity, CustomComponentProject {

    void setKey(String key);

    void setName(String name);

    void setState(String state);

    /**
     * The uploaded and installed bundle hashes are set separately, so the two can hold different
     * values.
     */
    void setUploadedBundleHash(String uploadedBundleHash);

    void setInstalledBundleHash(String installedBundleHash);

    void setDescription(String description);

    void setCreateDate(Date createDate);

    void setInstallationDate(Date installationDate);

    void setAppKey(String appKey);

    void setWorkspaceKey(String workspaceKey);

    void setTenantId(String tenantId);
}
