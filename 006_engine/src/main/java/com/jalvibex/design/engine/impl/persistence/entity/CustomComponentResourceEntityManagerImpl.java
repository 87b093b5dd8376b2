/*
 * Each method hands its arguments unchanged to the CustomComponentResourceDataManager supplied at
 * construction and returns its result as it is. The inherited AbstractEngineEntityManager uses the
 * same data manager for insert, update, delete and findById. This class does no filtering, caching
 * or validation of its own.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.data.CustomComponentResourceDataManager;

import java.util.Collection;
import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

/**
 * Delegates to CustomComponentResourceDataManager.
 */
public class CustomComponentResourceEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, CustomComponentResourceEntity, CustomComponentResourceDataManager>
        implements CustomComponentResourceEntityManager {

    /**
     * The superclass keeps the data manager in the dataManager field that each lookup here calls.
     */
    public CustomComponentResourceEntityManagerImpl(DesignEngineConfiguration engineConfiguration, CustomComponentResourceDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    @Override
    public List<String> findCustomComponentResourceNamesByProjectId(String projectId) {
        return dataManager.findCustomComponentResourceNamesByProjectId(projectId);
    }

    /**
     * All three parts are passed through and a single entity comes back, so the data manager
     * decides what happens when nothing matches or when several rows match.
     */
    @Override
    public CustomComponentResourceEntity findResourceByProjectIdAndBundleHashAndResourceName(String projectId, String bundleHash, String resourceName) {
        return dataManager.findResourceByProjectIdAndBundleHashAndResourceName(projectId, bundleHash, resourceName);
    }

    @Override
    public List<CustomComponentResourceEntity> findResourcesByProjectId(String projectId) {
        return dataManager.findResourcesByProjectId(projectId);
    }

    @Override
    public List<CustomComponentResourceEntity> findResourcesByProjectIdAndBundleHash(String projectId, String bundleHash) {
        return dataManager.findResourcesByProjectIdAndBundleHash(projectId, bundleHash);
    }

    /**
     * The three collections are passed through as given, empty or null ones included, and this
     * class does not check them.
     */
    @Override
    public List<CustomComponentResourceEntity> findCustomComponentResourcesByProjectIdsAndBundleHashAndRelatedModelIds(Collection<String> componentProjectIds, Collection<String> bundleHashes, List<String> customComponentModels) {
        return dataManager.findCustomComponentResourcesByProjectIdsAndBundleHashAndRelatedModelIds(componentProjectIds, bundleHashes, customComponentModels);
    }
}
