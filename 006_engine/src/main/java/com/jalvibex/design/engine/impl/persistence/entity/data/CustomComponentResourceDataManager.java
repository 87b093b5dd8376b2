/*
 * Persistence contract for stored custom component resources, addressed by project id, bundle hash
 * and resource name. Reads range from resource names only, through a single resource, to all
 * resources of a project or of one bundle within it. Deletes work per project or per tenant.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentResourceEntity;

import java.util.Collection;
import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface CustomComponentResourceDataManager extends DataManager<CustomComponentResourceEntity> {
    
    List<String> findCustomComponentResourceNamesByProjectId(String projectId);

    CustomComponentResourceEntity findResourceByProjectIdAndBundleHashAndResourceName(String projectId, String bundleHash, String resourceName);

    List<CustomComponentResourceEntity> findResourcesByProjectId(String projectId);

    List<CustomComponentResourceEntity> findResourcesByProjectIdAndBundleHash(String projectId, String bundleHash);

    /**
     * Filters on collections of project ids, bundle hashes and related model ids together, so
     * resources across several projects can be fetched in one read.
     */
    List<CustomComponentResourceEntity> findCustomComponentResourcesByProjectIdsAndBundleHashAndRelatedModelIds(Collection<String> componentProjectIds, Collection<String> bundleHashes, List<String> customComponentModels);
        

    void deleteResourcesByProjectId(String projectId);
    
    void deleteResourcesByTenantId(String tenantId);
}
