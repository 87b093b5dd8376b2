/*
 * Implements palette resource persistence by passing each deployment-scoped lookup and the bulk
 * delete straight to the PaletteResourceDataManager held by the Flowable base class. Single-entity
 * insert, find and delete come from the base class unchanged.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.data.PaletteResourceDataManager;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

public class PaletteResourceEntityManagerImpl
        extends AbstractEngineEntityManager<DesignEngineConfiguration, PaletteResourceEntity, PaletteResourceDataManager>
        implements PaletteResourceEntityManager {

    public PaletteResourceEntityManagerImpl(DesignEngineConfiguration engineConfiguration, PaletteResourceDataManager paletteResourceDataManager) {

        super(engineConfiguration, paletteResourceDataManager);
    }

    @Override
    public void deleteResourcesByDeploymentId(String deploymentId) {
        // Removes all resources of the deployment in one data-manager call. The deployment delete
        // runs this before it removes the deployment row.
        dataManager.deleteResourcesByDeploymentId(deploymentId);
    }

    @Override
    public PaletteResourceEntity findResourceByDeploymentIdAndResourceName(String deploymentId, String resourceName) {
        return dataManager.findResourceByDeploymentIdAndResourceName(deploymentId, resourceName);
    }

    @Override
    public List<PaletteResourceEntity> findResourcesByDeploymentId(String deploymentId) {
        return dataManager.findResourcesByDeploymentId(deploymentId);
    }

}
