/*
 * Implements package revision persistence by forwarding each call unchanged to the
 * PackageRevisionDataManager held in the inherited dataManager field, which Flowable's base class
 * also uses for insert, update, delete and findById. Query objects come from
 * createPackageRevisionQuery and are then passed back to the list and count methods. No method
 * here checks its arguments or results, so the behaviour on null ids or missing rows is that of
 * the data manager.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.history.PackageRevision;
import com.jalvibex.design.engine.api.history.PackageRevisionQuery;
import com.jalvibex.design.engine.impl.persistence.entity.data.PackageRevisionDataManager;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

public class PackageRevisionEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, PackageRevisionEntity, PackageRevisionDataManager>
    implements PackageRevisionEntityManager {

    public PackageRevisionEntityManagerImpl(DesignEngineConfiguration engineConfiguration, PackageRevisionDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    @Override
    public PackageRevisionQuery createPackageRevisionQuery() {
        return dataManager.createPackageRevisionQuery();
    }

    @Override
    public List<PackageRevision> findPackageRevisionsByQueryCriteria(PackageRevisionQuery query) {
        return dataManager.findPackageRevisionsByQueryCriteria(query);
    }

    @Override
    public long findPackageRevisionCountByQueryCriteria(PackageRevisionQuery query) {
        return dataManager.findPackageRevisionCountByQueryCriteria(query);
    }

    @Override
    public PackageRevisionEntity findPackageRevisionByPackageModelIdAndRevisionKey(String packageModelId, String revisionKey) {
        return dataManager.findPackageRevisionByPackageModelIdAndRevisionKey(packageModelId, revisionKey);
    }

    /**
     * This delete and the next remove revisions in bulk, one for a whole workspace and one for a
     * single package model.
     */
    @Override
    public void deletePackageRevisionsByWorkspaceId(String workspaceId) {
        dataManager.deletePackageRevisionsByWorkspaceId(workspaceId);
    }

    @Override
    public void deletePackageRevisionsByPackageModelId(String packageModelId) {
        dataManager.deletePackageRevisionsByPackageModelId(packageModelId);
    }

    /**
     * Uses the data manager's own findByIdWithExportBytes instead of the inherited findById; which
     * columns each one loads is decided by the data manager.
     */
    @Override
    public PackageRevisionEntity findByIdWithExportBytes(String id) {
        return dataManager.findByIdWithExportBytes(id);
    }
}
