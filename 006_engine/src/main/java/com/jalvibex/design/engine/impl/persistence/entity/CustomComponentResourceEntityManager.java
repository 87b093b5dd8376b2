/*
 * Declares the read paths for bundle files: names only or full entities by project, the files of
 * one bundle hash, a single file by project, hash and name, and a combined lookup over several
 * projects, hashes and model ids.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.Collection;
import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

/**
 * Bundle files of custom component projects.
 */
public interface CustomComponentResourceEntityManager extends EntityManager<CustomComponentResourceEntity> {

    /**
     * Returns only name strings, not entities.
     */
    List<String> findCustomComponentResourceNamesByProjectId(String projectId);

    CustomComponentResourceEntity findResourceByProjectIdAndBundleHashAndResourceName(String projectId, String bundleHash, String resourceName);

    List<CustomComponentResourceEntity> findResourcesByProjectId(String projectId);

    List<CustomComponentResourceEntity> findResourcesByProjectIdAndBundleHash(String projectId, String bundleHash);

    List<CustomComponentResourceEntity> findCustomComponentResourcesByProjectIdsAndBundleHashAndRelatedModelIds(Collection<String> componentProjectIds, Collection<String> bundleHashes, List<String> customComponentModels);
}
