/*
 * Declares storage operations for PluginLinkEntity on top of Flowable's DataManager. Links are
 * addressed by a scope id plus scope type pair, either for one plugin key or for all links of that
 * scope.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.impl.persistence.entity.PluginLinkEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface PluginLinkDataManager extends DataManager<PluginLinkEntity> {
    
    PluginLinkEntity findPluginLinkForPluginKeyScope(String pluginKey, String scopeId, String scopeType);
    
    List<PluginLinkEntity> findPluginLinkForScope(String scopeId, String scopeType);

    /**
     * Applies a single bulk update for a plugin key within a tenant, rather than saving each link
     * entity in turn.
     */
    void bulkUpdateLatestVersionLinks(String pluginKey, String tenantId);
    
    void deletePluginLinksByScopeIdAndScopeType(String scopeId, String scopeType);
    
    /**
     * Two deletes take a plugin id. This one is the narrower form beside
     * deletePluginLinksByPluginId.
     */
    void deleteFixVersionPluginLinksByPluginId(String pluginId);
    
    void deletePluginLinksByPluginId(String pluginId);

}
