/*
 * Turns a PaletteDefinition into a mutable response bean: the constructor copies ten values from
 * the definition's getters once. Afterwards each field is read and changed only through this
 * object's getters and setters. The copy is a snapshot, so later changes to the definition are not
 * seen here, and changes here do not reach the definition.
 */
package com.jalvibex.palette.rest.service.api.repository;

import com.jalvibex.palette.api.repository.PaletteDefinition;

public class PaletteDefinitionResponse {

    protected String id;
    protected String key;
    protected String name;
    protected String description;
    /**
     * Primitive int, so version has no null state, unlike every other field of this response.
     */
    protected int version;
    protected String category;
    protected String scopeType;
    protected String resourceName;
    protected String deploymentId;
    protected String tenantId;

    /**
     * The definition must not be null, since its getters are called at once; this is the only
     * constructor, so every instance needs a definition to build it.
     */
    public PaletteDefinitionResponse(PaletteDefinition paletteDefinition) {
        this.id = paletteDefinition.getId();
        this.key = paletteDefinition.getKey();
        this.name = paletteDefinition.getName();
        this.description = paletteDefinition.getDescription();
        this.version = paletteDefinition.getVersion();
        // category is copied as plain text; PaletteDefinitionCategoryResponse is not used to wrap
        // it here.
        this.category = paletteDefinition.getCategory();
        this.scopeType = paletteDefinition.getScopeType();
        this.resourceName = paletteDefinition.getResourceName();
        this.deploymentId = paletteDefinition.getDeploymentId();
        this.tenantId = paletteDefinition.getTenantId();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getScopeType() {
        return scopeType;
    }

    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
