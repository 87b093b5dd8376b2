/*
 * Holds one palette deployment. Its name, category, key, tenant, parent deployment id and
 * deployment time make up the persisted state. Resources and deployed artifacts are held only in
 * memory. Resources come either from addResource while a deployment is being built, or from
 * getResources, which loads them through the palette resource entity manager of the current
 * command context the first time they are read on an instance with an id. Deployed artifacts are
 * grouped by their runtime class and looked up by a type they must be assignable to.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.api.repository.EngineResource;
import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * Palette deployment. Its resources are loaded on first access when it was read from the database;
 * the deployed artifacts and the new flag only live while the deployment is being deployed.
 */
public class PaletteDeploymentEntityImpl extends AbstractEntityNoRevision implements PaletteDeploymentEntity {

    protected String name;
    protected String category;
    protected String key;
    protected String tenantId = "";
    protected String parentDeploymentId;
    protected Date deploymentTime;
    protected Map<String, EngineResource> resources;
    /**
     * Keyed by each artifact's exact runtime class. addDeployedArtifact builds it lazily, and it
     * is never persisted.
     */
    protected Map<Class<?>, List<Object>> deployedArtifacts;
    protected boolean isNew;

    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("name", name);
        persistentState.put("category", category);
        persistentState.put("key", key);
        persistentState.put("tenantId", tenantId);
        persistentState.put("parentDeploymentId", parentDeploymentId);
        persistentState.put("deploymentTime", deploymentTime);
        return persistentState;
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
    public String getCategory() {
        return category;
    }

    @Override
    public void setCategory(String category) {
        this.category = category;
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
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public String getParentDeploymentId() {
        return parentDeploymentId;
    }

    @Override
    public void setParentDeploymentId(String parentDeploymentId) {
        this.parentDeploymentId = parentDeploymentId;
    }

    @Override
    public Date getDeploymentTime() {
        return deploymentTime;
    }

    @Override
    public void setDeploymentTime(Date deploymentTime) {
        this.deploymentTime = deploymentTime;
    }

    /**
     * Creating the map here means a later getResources finds it non-null and loads nothing from
     * the database. A resource whose name is already present replaces the earlier one.
     */
    @Override
    public void addResource(PaletteResourceEntity resource) {
        if (resources == null) {
            resources = new LinkedHashMap<>();
        }
        resources.put(resource.getName(), resource);
    }

    /**
     * Loads only when no map exists yet and an id is set, so that first call needs an active
     * command context. With no id and no added resources it returns null. The LinkedHashMap keeps
     * resources in the order the manager returns them, and a repeated name keeps the last one.
     */
    @Override
    public Map<String, EngineResource> getResources() {
        if (resources == null && id != null) {
            resources = new LinkedHashMap<>();
            for (PaletteResourceEntity resource : CommandContextUtil.getPaletteResourceEntityManager().findResourcesByDeploymentId(id)) {
                resources.put(resource.getName(), resource);
            }
        }
        return resources;
    }

    @Override
    public void setResources(Map<String, EngineResource> resources) {
        this.resources = resources;
    }

    @Override
    public void addDeployedArtifact(Object artifact) {
        if (deployedArtifacts == null) {
            deployedArtifacts = new HashMap<>();
        }
        // An artifact of a subclass gets its own list under its own class, not a place in its
        // superclass's list.
        deployedArtifacts.computeIfAbsent(artifact.getClass(), key -> new ArrayList<>()).add(artifact);
    }

    /**
     * Returns the stored list itself, not a copy, or null when nothing matches. If artifacts of
     * several classes are assignable to clazz, only one of their lists is returned, picked by the
     * HashMap's iteration order.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> getDeployedArtifacts(Class<T> clazz) {
        if (deployedArtifacts != null) {
            for (Map.Entry<Class<?>, List<Object>> entry : deployedArtifacts.entrySet()) {
                if (clazz.isAssignableFrom(entry.getKey())) {
                    return (List<T>) entry.getValue();
                }
            }
        }
        return null;
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    @Override
    public String getDerivedFrom() {
        return null;
    }

    @Override
    public String getDerivedFromRoot() {
        return null;
    }

    @Override
    public String getEngineVersion() {
        return null;
    }
}
