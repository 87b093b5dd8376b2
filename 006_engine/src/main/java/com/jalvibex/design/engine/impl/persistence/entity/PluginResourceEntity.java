/*
 * Makes a plugin resource persistable by joining the engine Entity contract with the
 * PluginResource API view and adding setters for its name, bytes, owning plugin, reference,
 * reference type and generated flag.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.plugin.PluginResource;

import org.flowable.common.engine.impl.persistence.entity.Entity;

public interface PluginResourceEntity extends Entity, PluginResource {

    @Override
    void setName(String name);

    @Override
    void setBytes(byte[] bytes);

    void setPluginId(String pluginId);

    void setReference(String reference);

    void setReferenceType(String referenceType);

    void setGenerated(boolean generated);

}
