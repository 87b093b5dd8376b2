/*
 * Declares data access for palette deployment entities on top of Flowable's generic DataManager.
 * It adds a lookup by name, the resource names of a deployment, and listing and counting driven by
 * a deployment query object.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.impl.persistence.entity.PaletteDeploymentEntity;
import com.jalvibex.design.engine.impl.repository.PaletteDeploymentQueryImpl;
import com.jalvibex.palette.api.repository.PaletteDeployment;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

/**
 * Data access for palette deployments.
 */
public interface PaletteDeploymentDataManager extends DataManager<PaletteDeploymentEntity> {

    /**
     * The most recently deployed deployment with this name, or null.
     */
    PaletteDeploymentEntity findLatestDeploymentByName(String deploymentName);

    /**
     * Names of the resources stored for the deployment with this id.
     */
    List<String> getDeploymentResourceNames(String deploymentId);

    /**
     * The list and count methods take the same query object, so a paged result and its total use
     * identical criteria.
     */
    List<PaletteDeployment> findDeploymentsByQueryCriteria(PaletteDeploymentQueryImpl deploymentQuery);

    long findDeploymentCountByQueryCriteria(PaletteDeploymentQueryImpl deploymentQuery);
}
