/*
 * Declares storage operations for PaletteDefinitionEntity on top of Flowable's DataManager,
 * organized around keys, deployments, versions and tenants. Each single-entity lookup comes in two
 * forms, one without and one with a tenant id, so callers pick the tenant-scoped form when a
 * tenant applies. Criteria reads take the concrete PaletteDefinitionQueryImpl rather than an
 * interface and return the API type PaletteDefinition.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.impl.persistence.entity.PaletteDefinitionEntity;
import com.jalvibex.design.engine.impl.repository.PaletteDefinitionQueryImpl;
import com.jalvibex.palette.api.repository.PaletteDefinition;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface PaletteDefinitionDataManager extends DataManager<PaletteDefinitionEntity>{

    PaletteDefinitionEntity findLatestPaletteDefinitionByKey(String key);

    PaletteDefinitionEntity findLatestPaletteDefinitionByKeyAndTenantId(String key, String tenantId);
    
    /**
     * This delete and updatePaletteDefinitionTenantIdForDeployment are the two writes that act on
     * all definitions of one deployment at once.
     */
    void deletePaletteDefinitionsByDeploymentId(String deploymentId);

    PaletteDefinitionEntity findPaletteDefinitionByDeploymentAndKey(String deploymentId, String key);

    PaletteDefinitionEntity findPaletteDefinitionByDeploymentAndKeyAndTenantId(String deploymentId, String key, String tenantId);
    
    /**
     * The version is an Integer here, while plugin lookups in PluginDataManager take the version
     * as a String.
     */
    PaletteDefinitionEntity findPaletteDefinitionByKeyAndVersion(String key, Integer version);

    PaletteDefinitionEntity findPaletteDefinitionByKeyAndVersionAndTenantId(String key, Integer version, String tenantId);
    
    void updatePaletteDefinitionTenantIdForDeployment(String deploymentId, String newTenantId);
    
    List<PaletteDefinition> findPaletteDefinitionsByQueryCriteria(PaletteDefinitionQueryImpl paletteDefinitionQuery);

    long findPaletteDefinitionCountByQueryCriteria(PaletteDefinitionQueryImpl paletteDefinitionQuery);

    /**
     * The overload without arguments applies no filter, while the second one narrows the
     * categories by tenant id and publisher id.
     */
    List<String> getPaletteDefinitionCategories();

    List<String> getPaletteDefinitionCategories(String tenantId, String publisherId);


}
