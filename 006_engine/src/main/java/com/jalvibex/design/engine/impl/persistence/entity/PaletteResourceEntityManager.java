/*
 * Declares palette resource persistence: fetching all resources of a deployment, fetching one by
 * deployment and resource name, and deleting every resource of a deployment.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

public interface PaletteResourceEntityManager extends EntityManager<PaletteResourceEntity> {

    List<PaletteResourceEntity> findResourcesByDeploymentId(String deploymentId);

    PaletteResourceEntity findResourceByDeploymentIdAndResourceName(String deploymentId, String resourceName);

    void deleteResourcesByDeploymentId(String deploymentId);

}
