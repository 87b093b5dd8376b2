/*
 * Reads and deletes custom component resources through named MyBatis statements on the
 * design-engine data manager base. No cache matchers are used anywhere here. The lookup by
 * project, bundle hash and name, the list selects and both deletes go straight to the SQL session.
 * The query across several projects, bundle hashes and models goes through the base getList.
 * Deletes by project or by tenant are issued as statements for the resource entity class rather
 * than through bulkDelete.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentResourceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentResourceEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.CustomComponentResourceDataManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MybatisCustomComponentResourceDataManager extends AbstractDesignDataManager<CustomComponentResourceEntity> implements CustomComponentResourceDataManager {
    
    public MybatisCustomComponentResourceDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public Class<? extends CustomComponentResourceEntity> getManagedEntityClass() {
        return CustomComponentResourceEntityImpl.class;
    }

    @Override
    public CustomComponentResourceEntity create() {
        return new CustomComponentResourceEntityImpl();
    }

    @Override
    public List<String> findCustomComponentResourceNamesByProjectId(String projectId) {
        // Returns only the resource names as strings, not entities.
        return getDbSqlSession().selectList("selectCustomComponentResourceNamesByProjectId", projectId);
    }

    @Override
    public CustomComponentResourceEntity findResourceByProjectIdAndBundleHashAndResourceName(String projectId, String bundleHash, String resourceName) {
        // The statement receives projectId, bundleHash and resourceName in one map, and its single
        // result is cast to the entity type.
        Map<String, Object> params = new HashMap<>();
        params.put("projectId", projectId);
        params.put("bundleHash", bundleHash);
        params.put("resourceName", resourceName);
        return (CustomComponentResourceEntity) getDbSqlSession().selectOne("selectCustomComponentResourceByProjectIdAndBundleHashAndResourceName", params);
    }

    @Override
    public List<CustomComponentResourceEntity> findResourcesByProjectId(String projectId) {
        return getDbSqlSession().selectList("selectCustomComponentResourcesByProjectId", projectId);
    }

    @Override
    public List<CustomComponentResourceEntity> findResourcesByProjectIdAndBundleHash(String projectId, String bundleHash) {
        // Same as the single lookup but without the resource name, so the result is a list for the
        // project and bundle hash.
        Map<String, Object> params = new HashMap<>();
        params.put("projectId", projectId);
        params.put("bundleHash", bundleHash);
        return getDbSqlSession().selectList("selectCustomComponentResourcesByProjectIdAndBundleHash", params);
    }

    @Override
    public List<CustomComponentResourceEntity> findCustomComponentResourcesByProjectIdsAndBundleHashAndRelatedModelIds(Collection<String> projectIds, Collection<String> bundleHashList, List<String> modelIds) {
        // The three collections go into one parameter map under projectIds, bundleHashList and
        // modelIds.
        Map<String, Object> params = new HashMap<>();
        params.put("projectIds", projectIds);
        params.put("bundleHashList", bundleHashList);
        params.put("modelIds", modelIds);
        return getList("selectCustomComponentResourcesByProjectIdsAndBundleHashAndRelatedModelIds", params);
    }

    @Override
    public void deleteResourcesByProjectId(String projectId) {
        // A direct delete for the resource entity class. Unlike bulkDelete, it is given no matcher
        // for cached resources.
        getDbSqlSession().delete("deleteCustomComponentResourcesByProjectId", projectId, CustomComponentResourceEntityImpl.class);
    }

    @Override
    public void deleteResourcesByTenantId(String tenantId) {
        // The same kind of direct delete, keyed by tenant id.
        getDbSqlSession().delete("deleteCustomComponentResourcesByTenantId", tenantId, CustomComponentResourceEntityImpl.class);
        
    }
}
