/*
 * Stores and queries plugin entities, mixing plain statements with lookups that consult the
 * session's entity cache through matcher objects. The key, version and tenant lookup and the
 * tenant-wide delete each pair a statement with a matcher, so entities already held by the current
 * session are taken into account. The latest-version and criteria queries go straight to the
 * database. New plugin queries are given the engine's command executor.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.plugin.Plugin;
import com.jalvibex.design.engine.api.plugin.PluginQuery;
import com.jalvibex.design.engine.impl.persistence.entity.PluginEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PluginEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.PluginDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.PluginByKeyVersionAndTenantIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.PluginByTenantIdMatcher;
import com.jalvibex.design.engine.impl.plugin.PluginQueryImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;
import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisPluginDataManager extends AbstractDesignDataManager<PluginEntity> implements PluginDataManager {

    /**
     * Used for the single-result lookup, so at most one cached plugin is expected to match a key,
     * version and tenant.
     */
    protected SingleCachedEntityMatcher<PluginEntity> pluginByKeyVersionAndTenantId = new PluginByKeyVersionAndTenantIdMatcher();
    /**
     * Lets the tenant-wide bulk delete pick out the tenant's plugins that are already in the
     * session cache.
     */
    protected CachedEntityMatcher<PluginEntity> pluginByTenantId = new PluginByTenantIdMatcher();

    public MybatisPluginDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public Class<? extends PluginEntityImpl> getManagedEntityClass() {
        return PluginEntityImpl.class;
    }

    @Override
    public PluginEntity create() {
        return new PluginEntityImpl();
    }

    @Override
    public PluginQuery createPluginQuery() {
        return new PluginQueryImpl(engineConfiguration.getCommandExecutor());
    }

    @Override
    public PluginEntity findPluginByKeyVersionAndTenantId(String key, String version, String tenantId) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("key", key);
        parameters.put("version", version);
        parameters.put("tenantId", tenantId);
        // The same map goes to the matcher and the statement, and the final true lets the lookup
        // fall back to the database when nothing cached matches.
        return getEntity("selectPluginByKeyVersionAndTenantId", parameters, pluginByKeyVersionAndTenantId, true);
    }

    @Override
    public PluginEntity findLatestPluginForTenantByKey(String tenantId, String key) {
        // Caps the list query at one row; an empty result gives null, otherwise the first row is
        // returned, with the statement's ordering deciding which row that is.
        List<PluginEntity> results = findLatestPluginsForTenantByKey(tenantId, key, 1);
        if (results.isEmpty()) {
            return null;
        }

        return results.get(0);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<PluginEntity> findLatestPluginsForTenantByKey(String tenantId, String key, int maxResults) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("key", key);
        parameters.put("tenantId", tenantId);
        // maxResults travels inside the parameter map, so the mapped SQL applies the limit instead
        // of a paging argument.
        parameters.put("maxResults", maxResults);
        return getDbSqlSession().selectList("selectLatestPluginsForTenantByKey", parameters);
    }

    @Override
    public long findPluginsCountByQueryCriteria(PluginQuery query) {
        // The Long is unboxed, so the count statement must return a value.
        return (Long) getDbSqlSession().selectOne("selectPluginCountByQueryCriteria", query);
    }

    @Override
    public List<Plugin> findPluginsByQueryCriteria(PluginQuery query) {
        // The cast means only PluginQueryImpl instances work, and any other PluginQuery fails with
        // ClassCastException; the managed class marks the rows as plugin entities.
        return getDbSqlSession().selectList("selectPluginsByQueryCriteria", (PluginQueryImpl) query, getManagedEntityClass());
    }

    @Override
    public void deleteByTenantId(String tenantId) {
        // Deletes the tenant's rows in one statement, while the matcher finds the cached plugins
        // of that tenant so the session cache follows the delete.
        bulkDelete("deletePluginsByTenantId", pluginByTenantId, tenantId);
    }
}
