/*
 * Manages palette deployment rows and keeps their resources and palette definitions in step with
 * them. Insert stores the deployment first and then stores each of its resources under the
 * deployment's id. Delete removes the matching palette definitions, then the deployment's
 * resources, then the deployment itself. The definition and resource managers are fetched from the
 * engine configuration's entity managers on each use. The query methods need queries created by
 * createDeploymentQuery.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.data.PaletteDeploymentDataManager;
import com.jalvibex.design.engine.impl.repository.PaletteDeploymentQueryImpl;
import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.api.repository.PaletteDeployment;
import com.jalvibex.palette.api.repository.PaletteDeploymentQuery;

import java.util.List;

import org.flowable.common.engine.api.repository.EngineResource;
import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

public class PaletteDeploymentEntityManagerImpl
        extends AbstractEngineEntityManager<DesignEngineConfiguration, PaletteDeploymentEntity, PaletteDeploymentDataManager>
        implements PaletteDeploymentEntityManager {

    public PaletteDeploymentEntityManagerImpl(DesignEngineConfiguration engineConfiguration, PaletteDeploymentDataManager deploymentDataManager) {
        super(engineConfiguration, deploymentDataManager);
    }

    @Override
    public void insert(PaletteDeploymentEntity deployment) {
        // The true flag asks the base class to fire the entity-created event for the deployment.
        super.insert(deployment, true);

        // Save the resources of the deployment
        for (EngineResource resource : deployment.getResources().values()) {
            // Each resource takes the deployment's id before its own insert, and the id is read
            // only after the deployment has been stored.
            resource.setDeploymentId(deployment.getId());
            // The cast needs every entry in the resource map to be a PaletteResourceEntity.
            getPaletteResourceEntityManager().insert((PaletteResourceEntity) resource);
        }
    }

    @Override
    public void deleteDeploymentAndRelatedData(String deploymentId, boolean cascade) {

        // Remove related palette definition data
        PaletteDefinitionEntityManager paletteDefinitionEntityManager = getPaletteDefinitionEntityManager();
        // Definitions are found through a query on the deployment id, so every definition version
        // stored under this deployment is visited.
        List<PaletteDefinition> paletteDefinitions = paletteDefinitionEntityManager.createPaletteDefinitionQuery()
                .deploymentId(deploymentId).list();

        for (PaletteDefinition paletteDefinition : paletteDefinitions) {
            // With cascade set, the definition manager's related-data delete is used; without it,
            // only the definition row is deleted by id.
            if (cascade) {
                paletteDefinitionEntityManager.deletePaletteDefinitionAndRelatedData(paletteDefinition.getId(), true);
            } else {
                paletteDefinitionEntityManager.delete(paletteDefinition.getId());
            }
        }

        // Delete the resources and the deployment
        getPaletteResourceEntityManager().deleteResourcesByDeploymentId(deploymentId);
        // The deployment is removed last, after the definitions and resources that refer to it.
        delete(findById(deploymentId));
    }

    @Override
    public PaletteDeploymentEntity findLatestDeploymentByName(String paletteDeploymentName) {
        return dataManager.findLatestDeploymentByName(paletteDeploymentName);
    }

    @Override
    public List<String> getDeploymentResourceNames(String deploymentId) {
        return dataManager.getDeploymentResourceNames(deploymentId);
    }

    @Override
    public PaletteDeploymentQuery createDeploymentQuery() {
        return new PaletteDeploymentQueryImpl(this.engineConfiguration.getCommandExecutor());
    }

    @Override
    public List<PaletteDeployment> findDeploymentsByQueryCriteria(PaletteDeploymentQuery deploymentQuery) {
        return dataManager.findDeploymentsByQueryCriteria((PaletteDeploymentQueryImpl)deploymentQuery);
    }

    @Override
    public long findDeploymentCountByQueryCriteria(PaletteDeploymentQuery deploymentQuery) {
        return dataManager.findDeploymentCountByQueryCriteria((PaletteDeploymentQueryImpl)deploymentQuery);
    }

    public PaletteDefinitionEntityManager getPaletteDefinitionEntityManager() {
        return engineConfiguration.getEntityManagers().getPaletteDefinitionEntityManager();
    }
    public PaletteResourceEntityManager getPaletteResourceEntityManager() {
        return engineConfiguration.getEntityManagers().getPaletteResourceEntityManager();
    }

}
