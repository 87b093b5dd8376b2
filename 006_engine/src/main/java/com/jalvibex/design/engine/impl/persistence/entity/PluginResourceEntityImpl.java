/*
 * Holds one file of an installed plugin as a persistent entity with no revision counter: its name,
 * raw bytes, owning plugin id, a reference with its type, and the generated flag. The state
 * snapshot covers all six fields.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * File of an installed plugin; generated palettes are marked as generated.
 */
public class PluginResourceEntityImpl extends AbstractEntityNoRevision implements PluginResourceEntity {

    protected String name;
    protected byte[] bytes;
    protected String pluginId;
    protected String reference;
    protected String referenceType;
    protected boolean generated;

    @Override
    public Object getPersistentState() {
        // Flowable compares this map with the one taken when the entity was loaded to decide
        // whether to update it. Every field is included, so a change to any of them, the generated
        // flag included, is picked up.
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("name", name);
        persistentState.put("bytes", bytes);
        persistentState.put("pluginId", pluginId);
        persistentState.put("reference", reference);
        persistentState.put("referenceType", referenceType);
        // The primitive flag is autoboxed to a Boolean in the map.
        persistentState.put("generated", generated);
        return persistentState;
    }

    @Override
    public String getIdPrefix() {
        // An empty prefix means ids generated for this entity get nothing put in front of them.
        return "";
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

    @Override
    public String getPluginId() {
        return pluginId;
    }

    @Override
    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    @Override
    public String getReference() {
        return reference;
    }

    @Override
    public void setReference(String reference) {
        this.reference = reference;
    }

    @Override
    public String getReferenceType() {
        return referenceType;
    }

    @Override
    public void setReferenceType(String referenceType) {
        this.referenceType = referenceType;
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
