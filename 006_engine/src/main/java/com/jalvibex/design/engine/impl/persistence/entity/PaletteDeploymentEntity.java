/*
 * Extends the read-only PaletteDeployment view with Flowable's Entity contract and the mutators
 * needed to build and store a palette deployment. These cover metadata setters, a resource map, a
 * new-flag, and a store of deployed artifacts that can be read back by class.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.palette.api.repository.PaletteDeployment;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.api.repository.EngineResource;
import org.flowable.common.engine.impl.persistence.entity.Entity;

public interface PaletteDeploymentEntity extends PaletteDeployment, Entity {
    
    void addResource(PaletteResourceEntity resource);
    
    void addDeployedArtifact(Object artifact);

    <T> List<T> getDeployedArtifacts(Class<T> clazz);
    
    void setName(String name);
    
    void setCategory(String category);

    void setKey(String key);
    
    void setTenantId(String tenantId);

    void setParentDeploymentId(String parentDeploymentId);
    
    void setResources(Map<String, EngineResource> resources);
    
    void setDeploymentTime(Date deploymentTime);
    
    void setNew(boolean isNew);
    
    
}
