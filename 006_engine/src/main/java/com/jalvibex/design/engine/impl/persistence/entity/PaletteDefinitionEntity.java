/*
 * Declares the writable side of one palette definition version. It joins the read-only
 * PaletteDefinition view with Flowable's persistence Entity contract and adds setters for the
 * name, key, version, category, resource, deployment and tenant fields.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.palette.api.repository.PaletteDefinition;

import org.flowable.common.engine.impl.persistence.entity.Entity;

/**
 * Represents one version of a {@link PaletteDefinition}.
 *
 */
public interface PaletteDefinitionEntity extends Entity, PaletteDefinition {

    public void setName(String name);

    public void setDescription(String description);

    public void setScopeType(String scopeType);

    public void setVersion(int version);

    public void setKey(String key);

    public void setCategory(String category);

    public void setResourceName(String resourceName);

    public void setDeploymentId(String deploymentId);

    public void setTenantId(String tenantId);

}
