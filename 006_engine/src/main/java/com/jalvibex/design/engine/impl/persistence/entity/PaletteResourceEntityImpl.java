/*
 * Holds one file of a palette deployment: its name, the deployment id, its bytes and a generated
 * flag. getPersistentState returns the class itself, a value that is the same on every call. So
 * the Flowable entity base never sees a change, and setter calls made after insert are not written
 * back.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * File of a palette deployment; never changed once deployed.
 */
public class PaletteResourceEntityImpl extends AbstractEntityNoRevision implements PaletteResourceEntity {

    protected String name;
    protected String deploymentId;
    protected byte[] bytes;
    /**
     * A primitive boolean, so a resource reads as not generated unless setGenerated(true) is
     * called.
     */
    protected boolean generated;

    @Override
    public Object getPersistentState() {
        return PaletteResourceEntityImpl.class;
    }

    @Override
    public String getIdPrefix() {
        return PaletteEngineEntityConstants.PALETTE_ENGINE_ID_PREFIX;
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
    public String getDeploymentId() {
        return deploymentId;
    }

    @Override
    public void setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean isGenerated() {
        return generated;
    }

    @Override
    public void setGenerated(boolean generated) {
        this.generated = generated;
    }
}
