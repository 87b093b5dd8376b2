/*
 * Declares plugin persistence: typed queries with counts, lookup by key, version and tenant, the
 * latest one or several latest versions for a tenant and key, and deletion of every plugin of a
 * tenant.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.plugin.Plugin;
import com.jalvibex.design.engine.api.plugin.PluginQuery;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

public interface PluginEntityManager extends EntityManager<PluginEntity> {

    PluginQuery createPluginQuery();

    PluginEntity findPluginByKeyVersionAndTenantId(String key, String version, String tenantId);

    PluginEntity findLatestPluginForTenantByKey(String tenantId, String key);

    List<PluginEntity> findLatestPluginsForTenantByKey(String tenantId, String key, int maxVersions);

    long findPluginsCountByQueryCriteria(PluginQuery query);

    List<Plugin> findPluginsByQueryCriteria(PluginQuery query);

    void deleteByTenantId(String tenantId);

}
