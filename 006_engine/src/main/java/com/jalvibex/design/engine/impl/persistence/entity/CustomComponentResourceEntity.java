package com.jalvibex.design.engine.impl.persistence.entity;

import org.flowable.common.engine.impl.persistence.entity.Entity;

/**
 * One file of a custom component project bundle, identified by project, bundle hash and name.
 */
public interface CustomComponentResourceEntity extends Entity {

    String getProjectId();

    void setProjectId(String projectId);

    String getBundleHash();

    void setBundleHash(String bundleHash);

    String getName();

    void setName(String name);

    byte[] getBytes();

    void setBytes(byte[] bytes);
}
