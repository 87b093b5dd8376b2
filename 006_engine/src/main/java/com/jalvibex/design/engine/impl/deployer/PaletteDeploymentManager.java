/*
 * Deploys palette deployments and looks up deployed palette definitions through a deployment
 * cache. Deploying hands a deployment to each configured deployer in list order. Each lookup first
 * gets a definition, from the cache for lookup by id or from the entity manager otherwise. It then
 * passes the definition through resolvePaletteDefinition, which redeploys the owning deployment
 * from its stored resources when the cache lacks that definition. Removal evicts the deployment's
 * definitions from the cache before deleting its data. The collaborators are injected through
 * setters and must be set before the methods that use them run.
 */
package com.jalvibex.design.engine.impl.deployer;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.deploy.PaletteDefinitionCacheEntry;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteDefinitionEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteDeploymentEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteDeploymentEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteResourceEntity;
import com.jalvibex.design.engine.impl.repository.PaletteDefinitionQueryImpl;
import com.jalvibex.palette.api.repository.PaletteDefinition;

import java.util.List;
import java.util.Map;

import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.api.repository.EngineDeployment;
import org.flowable.common.engine.impl.EngineDeployer;
import org.flowable.common.engine.impl.persistence.deploy.DeploymentCache;

public class PaletteDeploymentManager {

    /**
     * Deployers run in list order for each deploy call. With an empty list, deploy does nothing
     * and resolvePaletteDefinition then throws, because nothing fills the cache.
     */
    protected List<EngineDeployer> deployers;
    /**
     * Keyed by palette definition id. This class only reads from and removes from the cache;
     * entries get added only as a side effect of the deployers running.
     */
    protected DeploymentCache<PaletteDefinitionCacheEntry> paletteDefinitionCache;
    protected DesignEngineConfiguration designEngineConfiguration;
    protected PaletteDefinitionEntityManager paletteDefinitionEntityManager;
    protected PaletteDeploymentEntityManager deploymentEntityManager;

    public void deploy(EngineDeployment deployment) {
        deploy(deployment, null);
    }

    /**
     * deploymentSettings is passed unchanged to every deployer; the one-argument overload and the
     * redeploy in resolvePaletteDefinition both pass null.
     */
    public void deploy(EngineDeployment deployment, Map<String, Object> deploymentSettings) {
        for (EngineDeployer deployer : deployers) {
            deployer.deploy(deployment, deploymentSettings);
        }
    }

    public PaletteDefinition findDeployedPaletteDefinitionById(String paletteDefinitionId) {
        if (paletteDefinitionId == null) {
            throw new FlowableIllegalArgumentException("Invalid palette definition id : null");
        }

        // Try cache
        PaletteDefinitionCacheEntry cacheEntry = paletteDefinitionCache.get(paletteDefinitionId);
        // A cache entry whose definition is null counts as a miss, the same as having no entry at
        // all.
        PaletteDefinition paletteDefinition = (cacheEntry != null) ? cacheEntry.getPaletteDefinition() : null;

        if (paletteDefinition == null) {
            // Cache miss, get fresh version from DB
            paletteDefinition = paletteDefinitionEntityManager.findById(paletteDefinitionId);
            if (paletteDefinition == null) {
                throw new FlowableObjectNotFoundException("no deployed palette definition found with id '" + paletteDefinitionId + "'", PaletteDefinition.class);
            }
            // Resolving after the database read fills the cache for the next lookup. The returned
            // object is the cached entry's definition, not necessarily the entity just loaded.
            paletteDefinition = resolvePaletteDefinition(paletteDefinition).getPaletteDefinition();
        }
        return paletteDefinition;
    }
    
    public PaletteDefinition findDeployedLatestPaletteDefinitionByKey(String paletteDefinitionKey) {
        // The latest version is always looked up through the entity manager, so each call reads
        // the store even when the definition is cached; only the resolve step uses the cache.
        PaletteDefinition paletteDefinition = paletteDefinitionEntityManager.findLatestPaletteDefinitionByKey(paletteDefinitionKey);

        if (paletteDefinition == null) {
            // A missing key raises FlowableObjectNotFoundException for PaletteDefinition, the same
            // exception type the id lookup throws.
            throw new FlowableObjectNotFoundException("no palette definition deployed with key '" + paletteDefinitionKey + "'", PaletteDefinition.class);
        }

        paletteDefinition = resolvePaletteDefinition(paletteDefinition).getPaletteDefinition();

        return paletteDefinition;
    }

    public PaletteDefinition findDeployedLatestPaletteDefinitionByKeyAndTenantId(String paletteDefinitionKey, String tenantId) {
        // Same flow as the key-only lookup, but limited to tenantId; the error message names both
        // the key and the tenant.
        PaletteDefinition paletteDefinition = paletteDefinitionEntityManager.findLatestPaletteDefinitionByKeyAndTenantId(paletteDefinitionKey, tenantId);

        if (paletteDefinition == null) {
            throw new FlowableObjectNotFoundException("no palette definition deployed with key '" + paletteDefinitionKey + "' for tenant identifier '" + tenantId + "'", PaletteDefinition.class);
        }

        paletteDefinition = resolvePaletteDefinition(paletteDefinition).getPaletteDefinition();

        return paletteDefinition;
    }

    public PaletteDefinition findDeployedPaletteDefinitionByKeyAndVersionAndTenantId(String paletteDefinitionKey, Integer paletteDefinitionVersion, String tenantId) {
        PaletteDefinition paletteDefinition = paletteDefinitionEntityManager.findPaletteDefinitionByKeyAndVersionAndTenantId(paletteDefinitionKey, paletteDefinitionVersion, tenantId);

        if (paletteDefinition == null) {
            // The message names the key and the version but not the tenant.
            throw new FlowableObjectNotFoundException("no palette definition deployed with key = '" + paletteDefinitionKey 
                            + "' and version = '" + paletteDefinitionVersion + "'", PaletteDefinition.class);
        }

        paletteDefinition = resolvePaletteDefinition(paletteDefinition).getPaletteDefinition();

        return paletteDefinition;
    }
    
    /**
     * Gets the palette definition from the cache or puts it there in case it is not already there.
     */
    public PaletteDefinitionCacheEntry resolvePaletteDefinition(PaletteDefinition paletteDefinition) {
        String paletteDefinitionId = paletteDefinition.getId();
        String deploymentId = paletteDefinition.getDeploymentId();
        // Example: for definition def1 in deployment dep1 that is not cached, the method loads
        // dep1, attaches its stored resources, runs every deployer, and reads def1 from the cache
        // again.
        PaletteDefinitionCacheEntry cachedPaletteDefinition = paletteDefinitionCache.get(paletteDefinitionId);

        if (cachedPaletteDefinition == null) {

            // The deployment row is reloaded by the id recorded on the definition, so the redeploy
            // works on the stored deployment rather than on anything the caller supplies.
            PaletteDeploymentEntity deployment = deploymentEntityManager.findById(deploymentId);
            // Flags the loaded deployment as not new before it goes to the deployers, in place of
            // a first-time deployment.
            deployment.setNew(false);

            // Load the resources of the deployment so the deployers can process them again
            List<PaletteResourceEntity> resources = designEngineConfiguration.getEntityManagers().getPaletteResourceEntityManager().findResourcesByDeploymentId(deploymentId);
            // Resources are attached to the in-memory deployment entity one by one, so the
            // deployers receive the same content that was stored with the deployment.
            for (PaletteResourceEntity resource : resources) {
                deployment.addResource(resource);
            }

            // Redeploy so the deployers put the palette definitions of this deployment in the cache
            deploy(deployment, null);

            // Try to get the cached object once again, now that the deployment has been redone
            cachedPaletteDefinition = paletteDefinitionCache.get(paletteDefinitionId);
            // If the deployers ran but still did not cache this id, the method throws rather than
            // returning null, so callers never get a null entry.
            if (cachedPaletteDefinition == null) {
                throw new FlowableException("deployment '" + deploymentId + "' didn't put palette definition '" + paletteDefinitionId + "' in the cache");
            }

        }
        return cachedPaletteDefinition;
    }

    public void removeDeployment(String deploymentId) {
        // Defaults to a cascading delete.
        removeDeployment(deploymentId, true);
    }

    public void removeDeployment(String deploymentId, boolean cascade) {
        PaletteDeploymentEntity deployment = deploymentEntityManager.findById(deploymentId);
        if (deployment == null) {
            throw new FlowableObjectNotFoundException("Could not find a deployment with id '" + deploymentId + "'.", PaletteDeploymentEntity.class);
        }

        // The deployment's definitions are queried before the delete so their ids are still
        // available for cache eviction; deleting first would leave their cache entries behind.
        List<PaletteDefinition> paletteDefinitions = new PaletteDefinitionQueryImpl().deploymentId(deploymentId).list();
        for (PaletteDefinition paletteDefinition : paletteDefinitions) {
            paletteDefinitionCache.remove(paletteDefinition.getId());
        }

        // cascade is passed through unchanged to the entity manager.
        deploymentEntityManager.deleteDeploymentAndRelatedData(deploymentId, cascade);
    }

    // getters and setters
    // //////////////////////////////////////////////////////

    public List<EngineDeployer> getDeployers() {
        return deployers;
    }

    public void setDeployers(List<EngineDeployer> deployers) {
        this.deployers = deployers;
    }

    public DeploymentCache<PaletteDefinitionCacheEntry> getPaletteDefinitionCache() {
        return paletteDefinitionCache;
    }

    public void setPaletteDefinitionCache(DeploymentCache<PaletteDefinitionCacheEntry> paletteDefinitionCache) {
        this.paletteDefinitionCache = paletteDefinitionCache;
    }

    public DesignEngineConfiguration getDesignEngineConfiguration() {
        return designEngineConfiguration;
    }

    public void setDesignEngineConfiguration(DesignEngineConfiguration designEngineConfiguration) {
        this.designEngineConfiguration = designEngineConfiguration;
    }

    public PaletteDefinitionEntityManager getPaletteDefinitionEntityManager() {
        return paletteDefinitionEntityManager;
    }

    public void setPaletteDefinitionEntityManager(PaletteDefinitionEntityManager paletteDefinitionEntityManager) {
        this.paletteDefinitionEntityManager = paletteDefinitionEntityManager;
    }

    public PaletteDeploymentEntityManager getDeploymentEntityManager() {
        return deploymentEntityManager;
    }

    public void setDeploymentEntityManager(PaletteDeploymentEntityManager deploymentEntityManager) {
        this.deploymentEntityManager = deploymentEntityManager;
    }

}
