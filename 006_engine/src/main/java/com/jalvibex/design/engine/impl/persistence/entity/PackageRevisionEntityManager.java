/*
 * Declares the persistence operations for package revisions: creating a query object, listing and
 * counting by its criteria, finding one revision by package model id and revision key, bulk
 * deletes by workspace or package model, and a lookup by id that includes export bytes.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.history.PackageRevision;
import com.jalvibex.design.engine.api.history.PackageRevisionQuery;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

public interface PackageRevisionEntityManager extends EntityManager<PackageRevisionEntity> {

    PackageRevisionQuery createPackageRevisionQuery();

    List<PackageRevision> findPackageRevisionsByQueryCriteria(PackageRevisionQuery query);

    long findPackageRevisionCountByQueryCriteria(PackageRevisionQuery query);

    PackageRevisionEntity findPackageRevisionByPackageModelIdAndRevisionKey(String modelId, String revisionKey);

    void deletePackageRevisionsByWorkspaceId(String workspaceId);

    void deletePackageRevisionsByPackageModelId(String packageModelId);

    /**
     * Kept apart from the inherited findById as the finder for callers that need the revision's
     * export bytes.
     */
    PackageRevisionEntity findByIdWithExportBytes(String id);
}
