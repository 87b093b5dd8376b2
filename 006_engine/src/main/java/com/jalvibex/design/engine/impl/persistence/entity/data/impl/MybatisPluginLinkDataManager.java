/*
 * Manages links between plugins and scopes, where each scope is identified by a scope id and scope
 * type pair. The lookups by plugin key and scope, and by scope alone, consult the session's entity
 * cache through matchers as well as the database. Each bulk delete is paired with a matcher that
 * selects the cached links it removes. Moving links from one plugin id to another is a single
 * update statement keyed by the old and new ids.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.PluginLinkEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PluginLinkEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.PluginLinkDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.FixVersionPluginLinkByPluginIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.PluginLinkByPluginIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.PluginLinkByPluginKeyAndScopeMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.PluginLinkByScopeMatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;
import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisPluginLinkDataManager extends AbstractDesignDataManager<PluginLinkEntity> implements PluginLinkDataManager {

    /**
     * A single-result matcher, since at most one link is expected per plugin key within a scope.
     */
    protected SingleCachedEntityMatcher<PluginLinkEntity> pluginLinkByPluginKeyAndScope = new PluginLinkByPluginKeyAndScopeMatcher();
    /**
     * Shared by the scope lookup and the scope delete, so both select the same cached links.
     */
    protected CachedEntityMatcher<PluginLinkEntity> pluginLinksByScopeMatcher = new PluginLinkByScopeMatcher();
    /**
     * Paired only with the deleteFixVersionPluginLinksByPluginId statement, and the matcher class
     * decides which cached links it keeps.
     */
    protected CachedEntityMatcher<PluginLinkEntity> fixVersionPluginLinkByPluginId = new FixVersionPluginLinkByPluginIdMatcher();
    /**
     * Paired with the delete of every link of one plugin id.
     */
    protected CachedEntityMatcher<PluginLinkEntity> pluginLinkByPluginId = new PluginLinkByPluginIdMatcher();

    public MybatisPluginLinkDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public Class<? extends PluginLinkEntity> getManagedEntityClass() {
        return PluginLinkEntityImpl.class;
    }

    @Override
    public PluginLinkEntity create() {
        return new PluginLinkEntityImpl();
    }

    @Override
    public PluginLinkEntity findPluginLinkForPluginKeyScope(String pluginKey, String scopeId, String scopeType) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("pluginKey", pluginKey);
        parameters.put("scopeId", scopeId);
        parameters.put("scopeType", scopeType);
        // The same map is handed to the matcher and the statement, so its keys must be the ones
        // both read, and true allows the database lookup when nothing cached matches.
        return getEntity("selectPluginLinkByPluginKeyAndScope", parameters, pluginLinkByPluginKeyAndScope, true);
    }

    @Override
    public List<PluginLinkEntity> findPluginLinkForScope(String scopeId, String scopeType) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("scopeId", scopeId);
        parameters.put("scopeType", scopeType);
        // The matcher lets cached links of the scope be considered along with the rows the
        // statement returns.
        return getList("selectPluginLinkByScope", parameters, pluginLinksByScopeMatcher, true);
    }

    @Override
    public void bulkUpdateLatestVersionLinks(String newPluginId, String previousPluginId) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("newPluginId", newPluginId);
        parameters.put("previousPluginId", previousPluginId);
        // No matcher is passed, so only the mapped statement decides which links move from
        // previousPluginId to newPluginId.
        getDbSqlSession().update("updatePluginLinksLatestVersionPluginId", parameters);
    }

    @Override
    public void deletePluginLinksByScopeIdAndScopeType(String scopeId, String scopeType) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("scopeId", scopeId);
        parameters.put("scopeType", scopeType);
        // The map goes both to the statement and to the scope matcher, so the rows deleted and the
        // cached links selected follow the same scope id and type.
        bulkDelete("deletePluginLinksByScope", pluginLinksByScopeMatcher, parameters);
    }

    @Override
    public void deleteFixVersionPluginLinksByPluginId(String pluginId) {
        // Uses a matcher separate from the one for all links of the plugin, so only the links this
        // statement targets are picked from the cache.
        bulkDelete("deleteFixVersionPluginLinksByPluginId", fixVersionPluginLinkByPluginId, pluginId);
    }

    @Override
    public void deletePluginLinksByPluginId(String pluginId) {
        // Removes all links of the plugin id in one statement, along with the matching cached
        // links.
        bulkDelete("deletePluginLinksByPluginId", pluginLinkByPluginId, pluginId);
    }
}
