/*
 * Reads and deletes plugin resource rows through named statements on the current DbSqlSession, and
 * builds new resource entities and queries. Lookups by plugin id and name and by plugin ids, and
 * deletion by plugin id, pass one of three cache matchers to the inherited helpers, so entities
 * already in the session cache are tested with the same parameter the SQL receives. Query-criteria
 * lookups, name listing, tenant deletion and the model-relation lookup use the database only, with
 * no matcher.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.plugin.PluginResource;
import com.jalvibex.design.engine.api.plugin.PluginResourceQuery;
import com.jalvibex.design.engine.impl.persistence.entity.PluginResourceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PluginResourceEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.PluginResourceDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.PluginResourceByPluginIdAndNameMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.PluginResourceByPluginIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.PluginResourceByPluginIdsMatcher;
import com.jalvibex.design.engine.impl.plugin.PluginResourceQueryImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;
import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisPluginResourceDataManager extends AbstractDesignDataManager<PluginResourceEntity> implements PluginResourceDataManager {

    /**
     * Tests cached resources against a single plugin id; only deleteByPluginId uses it, alongside
     * its bulk delete.
     */
    protected CachedEntityMatcher<PluginResourceEntity> pluginResourceByPluginId = new PluginResourceByPluginIdMatcher();
    /**
     * Single-result matcher that receives the pluginId/name map built in
     * findResourceByPluginIdAndName.
     */
    protected SingleCachedEntityMatcher<PluginResourceEntity> pluginResourceByPluginIdAndName = new PluginResourceByPluginIdAndNameMatcher();
    /**
     * Receives the same plugin id collection that the palette lookup passes to its statement.
     */
    protected CachedEntityMatcher<PluginResourceEntity> pluginResourceByPluginIds = new PluginResourceByPluginIdsMatcher();

    public MybatisPluginResourceDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public Class<? extends PluginResourceEntity> getManagedEntityClass() {
        return PluginResourceEntityImpl.class;
    }

    @Override
    public PluginResourceEntity create() {
        return new PluginResourceEntityImpl();
    }

    @Override
    public PluginResourceQuery createPluginResourceQuery() {
        // The query runs through the engine's command executor when it is executed, not through
        // this manager's session.
        return new PluginResourceQueryImpl(engineConfiguration.getCommandExecutor());
    }

    @Override
    public List<String> findPluginResourceNamesByPluginId(String pluginId) {
        // Returns plain names rather than entities, so the session cache plays no part.
        return getDbSqlSession().selectList("selectPluginResourcesNamesByPluginId", pluginId);
    }

    @Override
    public PluginResourceEntity findResourceByPluginIdAndName(String pluginId, String resourceName) {
        Map<String, Object> params = new HashMap<>();
        // The map keys are the parameter names the mapped statement and the matcher read; renaming
        // one breaks both lookups.
        params.put("pluginId", pluginId);
        params.put("name", resourceName);
        // A matching cached entity is returned first; the final true lets the select run when the
        // cache holds none.
        return getEntity("selectPluginResourceByPluginIdAndName", params, pluginResourceByPluginIdAndName, true);
    }

    @Override
    public List<PluginResourceEntity> findPluginPaletteResourcesByPluginIds(Collection<String> pluginIds) {
        // The collection itself is the statement parameter; true also merges matching cached
        // entities into the database rows.
        return getList("selectPluginPaletteResourcesByPluginIds", pluginIds, pluginResourceByPluginIds, true);
    }

    @Override
    public List<PluginResourceEntity> findPluginResourcesByPluginIdsAndRelatedModelIds(Collection<String> pluginIds, List<String> modelIds) {
        Map<String, Object> params = new HashMap<>();
        params.put("pluginIds", pluginIds);
        params.put("modelIds", modelIds);
        // No matcher is given, so only rows already in the database are returned.
        return getList("selectPluginResourcesByPluginIdsAndRelatedModelIds", params);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<PluginResource> findPluginResourcesByQueryCriteria(PluginResourceQuery query) {
        // The cast means only a PluginResourceQueryImpl, such as one from
        // createPluginResourceQuery, is accepted; the entity class tells the session which type
        // the rows belong to.
        return getDbSqlSession().selectList("selectPluginResourcesByQueryCriteria",
                (PluginResourceQueryImpl) query, getManagedEntityClass());
    }

    @Override
    public long findPluginResourcesCountByQueryCriteria(PluginResourceQuery query) {
        // The count statement yields a Long, which is unboxed to the long return value.
        return (Long) getDbSqlSession().selectOne("selectPluginResourcesCountByQueryCriteria", query);
    }

    @Override
    public void deleteByPluginId(String pluginId) {
        // The matcher lets cached resources of this plugin be handled along with the database
        // delete.
        bulkDelete("deletePluginResourcesByPluginId", pluginResourceByPluginId, pluginId);
    }

    @Override
    public void deleteByPluginTenantId(String tenantId) {
        // The tenant id goes straight to the delete statement, with only the entity class and no
        // cache matcher.
        getDbSqlSession().delete("deletePluginResourcesByPluginTenantId", tenantId, getManagedEntityClass());
    }
}
