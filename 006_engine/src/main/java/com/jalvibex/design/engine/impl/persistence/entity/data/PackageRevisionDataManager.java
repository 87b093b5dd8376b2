/*
 * Declares storage operations for PackageRevisionEntity on top of Flowable's DataManager. The
 * PackageRevisionQuery from createPackageRevisionQuery is passed to both the list and count
 * methods. A single revision is found by package model id plus revision key. Bulk deletes work per
 * workspace or per package model.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.api.history.PackageRevision;
import com.jalvibex.design.engine.api.history.PackageRevisionQuery;
import com.jalvibex.design.engine.impl.persistence.entity.PackageRevisionEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface PackageRevisionDataManager extends DataManager<PackageRevisionEntity> {

    PackageRevisionQuery createPackageRevisionQuery();

    List<PackageRevision> findPackageRevisionsByQueryCriteria(PackageRevisionQuery packageModelHistoryQuery);

    long findPackageRevisionCountByQueryCriteria(PackageRevisionQuery packageModelHistoryQuery);

    PackageRevisionEntity findPackageRevisionByPackageModelIdAndRevisionKey(String packageModelId, String revisionKey);

    void deletePackageRevisionsByWorkspaceId(String workspaceId);

    void deletePackageRevisionsByPackageModelId(String packageModelId);

    /**
     * A second by-id read, alongside the inherited find by id, that takes a revision id.
     */
    PackageRevisionEntity findByIdWithExportBytes(String packageModelHisotryId);
}
