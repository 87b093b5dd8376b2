/*
 * Holds one stored bundle file as a project id, a bundle hash, a name and the raw bytes.
 * getPersistentState feeds the engine's change detection, and the empty id prefix leaves generated
 * ids bare.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * File of an uploaded custom component bundle.
 */
public class CustomComponentResourceEntityImpl extends AbstractEntityNoRevision implements CustomComponentResourceEntity {

    protected String projectId;
    protected String bundleHash;
    protected String name;
    protected byte[] bytes;

    /**
     * The byte array goes into the snapshot by reference, and map equality compares values with
     * equals, which for arrays means identity. Assigning a new array therefore counts as a change
     * even when its content is the same, while writing into the existing array in place does not.
     */
    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("projectId", projectId);
        persistentState.put("bundleHash", bundleHash);
        persistentState.put("name", name);
        persistentState.put("bytes", bytes);
        return persistentState;
    }

    @Override
    public String getIdPrefix() {
        return "";
    }

    @Override
    public String getProjectId() {
        return projectId;
    }

    @Override
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    @Override
    public String getBundleHash() {
        return bundleHash;
    }

    @Override
    public void setBundleHash(String bundleHash) {
        this.bundleHash = bundleHash;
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
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
