/*
 * Implements palette definition persistence by handing every lookup, count and category call to
 * the PaletteDefinitionDataManager held by the Flowable base class. Queries are built as
 * PaletteDefinitionQueryImpl objects bound to the engine's command executor. The query-criteria
 * methods cast back to that type before passing the query to the data manager. Only the
 * key-version-tenant lookup adds its own logic, choosing between a tenant-aware and a tenant-free
 * data call. Deletion looks up the entity by id before removing it.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.data.PaletteDefinitionDataManager;
import com.jalvibex.design.engine.impl.repository.PaletteDefinitionQueryImpl;
import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.api.repository.PaletteDefinitionQuery;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

public class PaletteDefinitionEntityManagerImpl
        extends AbstractEngineEntityManager<DesignEngineConfiguration, PaletteDefinitionEntity, PaletteDefinitionDataManager>
        implements PaletteDefinitionEntityManager {

    public PaletteDefinitionEntityManagerImpl(DesignEngineConfiguration engineConfiguration, PaletteDefinitionDataManager paletteDefinitionDataManager) {
        super(engineConfiguration, paletteDefinitionDataManager);
    }

    @Override
    public PaletteDefinitionEntity findLatestPaletteDefinitionByKey(String paletteDefinitionKey) {
        return dataManager.findLatestPaletteDefinitionByKey(paletteDefinitionKey);
    }

    @Override
    public PaletteDefinitionEntity findLatestPaletteDefinitionByKeyAndTenantId(String paletteDefinitionKey, String tenantId) {
        return dataManager.findLatestPaletteDefinitionByKeyAndTenantId(paletteDefinitionKey, tenantId);
    }

    @Override
    public PaletteDefinitionEntity findPaletteDefinitionByDeploymentAndKey(String deploymentId, String paletteDefinitionKey) {
        return dataManager.findPaletteDefinitionByDeploymentAndKey(deploymentId, paletteDefinitionKey);
    }

    @Override
    public PaletteDefinitionEntity findPaletteDefinitionByDeploymentAndKeyAndTenantId(String deploymentId, String paletteDefinitionKey, String tenantId) {
        return dataManager.findPaletteDefinitionByDeploymentAndKeyAndTenantId(deploymentId, paletteDefinitionKey, tenantId);
    }

    @Override
    public PaletteDefinition findPaletteDefinitionByKeyAndVersionAndTenantId(String paletteDefinitionKey, Integer paletteDefinitionVersion, String tenantId) {

        // A null or empty tenant id means no tenant, so the lookup then uses key and version only.
        // For example, tenant "" with key "a" and version 2 calls
        // findPaletteDefinitionByKeyAndVersion("a", 2).
        if (tenantId != null && !"".equals(tenantId)) {
            return dataManager.findPaletteDefinitionByKeyAndVersionAndTenantId(paletteDefinitionKey, paletteDefinitionVersion, tenantId);
        } else {
            return dataManager.findPaletteDefinitionByKeyAndVersion(paletteDefinitionKey, paletteDefinitionVersion);
        }
    }

    @Override
    public void deletePaletteDefinitionAndRelatedData(String paletteDefinitionId, boolean cascadeHistory) {
        // The entity is loaded by id first because the base class delete used on the next line
        // takes the entity itself rather than an id.
        PaletteDefinitionEntity paletteDefinitionEntity = findById(paletteDefinitionId);
        delete(paletteDefinitionEntity);
    }

    @Override
    public PaletteDefinitionQuery createPaletteDefinitionQuery() {
        // The query holds the command executor, so calling list or count on it later runs as an
        // engine command.
        return new PaletteDefinitionQueryImpl(engineConfiguration.getCommandExecutor());
    }

    @Override
    public List<PaletteDefinition> findPaletteDefinitionsByQueryCriteria(PaletteDefinitionQuery paletteDefinitionQuery) {
        // The cast needs a query made by createPaletteDefinitionQuery; any other
        // PaletteDefinitionQuery implementation fails here with a ClassCastException.
        return dataManager.findPaletteDefinitionsByQueryCriteria((PaletteDefinitionQueryImpl)paletteDefinitionQuery);
    }

    @Override
    public long findPaletteDefinitionCountByQueryCriteria(PaletteDefinitionQuery paletteDefinitionQuery) {
        return dataManager.findPaletteDefinitionCountByQueryCriteria((PaletteDefinitionQueryImpl)paletteDefinitionQuery);
    }

    @Override
    public List<String> getPaletteDefinitionCategories() {
        return dataManager.getPaletteDefinitionCategories();
    }

    @Override
    public List<String> getPaletteDefinitionCategories(String tenantId, String fallbackTenantId) {
        // Both tenant arguments are passed on unchanged, so how the fallback tenant is applied is
        // decided in the data manager.
        return dataManager.getPaletteDefinitionCategories(tenantId, fallbackTenantId);
    }

}
