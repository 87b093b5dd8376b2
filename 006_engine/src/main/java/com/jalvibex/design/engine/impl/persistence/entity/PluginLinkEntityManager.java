/*
 * Declares plugin link persistence: lookups by plugin key and scope or by scope alone, a bulk move
 * of links from one plugin id to another, and deletes by scope, by plugin id, or of a plugin's
 * fixed-version links.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

public interface PluginLinkEntityManager extends EntityManager<PluginLinkEntity> {

    PluginLinkEntity findPluginLinkForPluginKeyAndScope(String pluginKey, String scopeId, String scopeType);

    List<PluginLinkEntity> findPluginLinkForScope(String scopeId, String scopeType);

    void bulkUpdateLatestVersionLinks(String newPluginId, String previousPluginId);

    void deletePluginLinksByScopeIdAndScopeType(String scopeId, String scopeType);

    void deleteFixVersionPluginLinksByPluginId(String pluginId);

    void deletePluginLinksByPluginId(String pluginId);

}
