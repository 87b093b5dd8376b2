/*
 * Holds one palette definition version: name, key, description, scope type, version number,
 * category, resource name, owning deployment id and tenant. Every field has a plain getter and
 * setter, and all nine go into the persisted-state map, so a change to any of them counts as a
 * change for the Flowable entity base. Generated ids carry the shared palette engine prefix, the
 * same one used by palette deployments and their resources.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * Deployed palette definition, one version per key and tenant. An empty tenant id means no tenant.
 */
public class PaletteDefinitionEntityImpl extends AbstractEntityNoRevision implements PaletteDefinitionEntity {

    protected String name;
    protected String key;
    protected String description;
    protected String scopeType;
    /**
     * A primitive int, so a definition whose version was never set reads as 0.
     */
    protected int version;
    protected String category;
    protected String resourceName;
    protected String deploymentId;
    /**
     * Starts as an empty string, so a definition built without setTenantId is stored with an empty
     * tenant rather than null. Calling setTenantId(null) still stores null.
     */
    protected String tenantId = "";

    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("name", name);
        persistentState.put("key", key);
        persistentState.put("description", description);
        persistentState.put("scopeType", scopeType);
        persistentState.put("version", version);
        persistentState.put("category", category);
        persistentState.put("resourceName", resourceName);
        persistentState.put("deploymentId", deploymentId);
        persistentState.put("tenantId", tenantId);
        return persistentState;
    }

    /**
     * Uses the same prefix constant as the palette deployment and resource entities, so ids of all
     * three palette entity types share one form.
     */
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
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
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
    public String getScopeType() {
        return scopeType;
    }

    @Override
    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public String getResourceName() {
        return resourceName;
    }

    @Override
    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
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
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
