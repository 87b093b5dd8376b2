/*
 * Declares the persistence operations for palette deployments. They cover finding the latest
 * deployment by name, listing a deployment's resource names, typed queries with counts, and
 * removing a deployment together with its related data.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.palette.api.repository.PaletteDeployment;
import com.jalvibex.palette.api.repository.PaletteDeploymentQuery;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

public interface PaletteDeploymentEntityManager extends EntityManager<PaletteDeploymentEntity> {

    PaletteDeploymentEntity findLatestDeploymentByName(String deploymentName);

    List<String> getDeploymentResourceNames(String deploymentId);

    void deleteDeploymentAndRelatedData(String deploymentId, boolean cascade);

    PaletteDeploymentQuery createDeploymentQuery();

    List<PaletteDeployment> findDeploymentsByQueryCriteria(PaletteDeploymentQuery deploymentQuery);

    long findDeploymentCountByQueryCriteria(PaletteDeploymentQuery deploymentQuery);

}
