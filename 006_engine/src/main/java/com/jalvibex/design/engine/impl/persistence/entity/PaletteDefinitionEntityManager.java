package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.api.repository.PaletteDefinitionQuery;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

/**
 * Persistence operations for palette definitions. A null or empty tenant id given to
 * findPaletteDefinitionByKeyAndVersionAndTenantId drops the tenant condition and uses the
 * key-and-version lookup instead. That method returns the API type PaletteDefinition, unlike the
 * other finders, which return the entity.
 */
public interface PaletteDefinitionEntityManager extends EntityManager<PaletteDefinitionEntity> {

    /**
     * Finds the latest version of the PaletteDefinition with the given key (from all palette deployments). Returns null if no palette definition
     * could be found.
     */
    PaletteDefinitionEntity findLatestPaletteDefinitionByKey(String paletteDefinitionKey);

    /**
     * Finds the latest version of the PaletteDefinition with the given key and tenantId (from all palette deployments). Returns null if no palette
     * definition could be found.
     */
    PaletteDefinitionEntity findLatestPaletteDefinitionByKeyAndTenantId(String paletteDefinitionKey, String tenantId);

    /**
     * Finds the PaletteDefinition with the given key in the provided deployment. Returns null if no such palette definition could be found.
     */
    PaletteDefinitionEntity findPaletteDefinitionByDeploymentAndKey(String deploymentId, String paletteDefinitionKey);

    /**
     * Finds the PaletteDefinition with the given key and tenant id in the provided deployment. Returns null if no such palette definition could be found.
     */
    PaletteDefinitionEntity findPaletteDefinitionByDeploymentAndKeyAndTenantId(String deploymentId, String paletteDefinitionKey, String tenantId);

    /**
     * Finds the PaletteDefinition with the given key, version and tenant id. Returns null if no such palette definition could be found.
     */
    PaletteDefinition findPaletteDefinitionByKeyAndVersionAndTenantId(String paletteDefinitionKey, Integer paletteDefinitionVersion, String tenantId);

    /**
     * Deletes the palette definition with the given id.
     */
    void deletePaletteDefinitionAndRelatedData(String definitionId, boolean cascadeHistory);

    /** Creates a typed palette definition query */
    PaletteDefinitionQuery createPaletteDefinitionQuery();

    /** Retrieves a list of palette definitions, filtered by and ordered according to the given {@link PaletteDefinitionQuery}. */
    List<PaletteDefinition> findPaletteDefinitionsByQueryCriteria(PaletteDefinitionQuery paletteDefinitionQuery);

    /** Retrieves the {@link PaletteDefinition} total count, filtered according to the given {@link PaletteDefinitionQuery}. */
    long findPaletteDefinitionCountByQueryCriteria(PaletteDefinitionQuery paletteDefinitionQuery);

    /**
     * Lists the categories used by palette definitions, without any tenant restriction.
     */
    List<String> getPaletteDefinitionCategories();
    /**
     * Tenant-scoped variant. Both tenant ids go to the data manager unchanged, and the data
     * manager decides how the fallback is applied.
     */
    List<String> getPaletteDefinitionCategories(String tenantId, String fallbackTenantId);
}
