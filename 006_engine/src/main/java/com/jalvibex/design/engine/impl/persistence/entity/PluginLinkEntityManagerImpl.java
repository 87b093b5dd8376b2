/*
 * Implements plugin link persistence as a thin layer over the PluginLinkDataManager held by the
 * Flowable base class. Every method forwards its arguments in order and returns the data manager's
 * result.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.data.PluginLinkDataManager;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

public class PluginLinkEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, PluginLinkEntity, PluginLinkDataManager>
        implements PluginLinkEntityManager {

    public PluginLinkEntityManagerImpl(DesignEngineConfiguration engineConfiguration, PluginLinkDataManager pluginLinkDataManager) {
        super(engineConfiguration, pluginLinkDataManager);
    }

    @Override
    public PluginLinkEntity findPluginLinkForPluginKeyAndScope(String pluginKey, String scopeId, String scopeType) {
        // The data manager method has a different name, findPluginLinkForPluginKeyScope, but takes
        // the same three arguments in the same order.
        return dataManager.findPluginLinkForPluginKeyScope(pluginKey, scopeId, scopeType);
    }

    @Override
    public List<PluginLinkEntity> findPluginLinkForScope(String scopeId, String scopeType) {
        return dataManager.findPluginLinkForScope(scopeId, scopeType);
    }

    @Override
    public void bulkUpdateLatestVersionLinks(String newPluginId, String previousPluginId) {
        // Argument order matters here: the new plugin id comes first and the previous one second,
        // matching the data manager call.
        dataManager.bulkUpdateLatestVersionLinks(newPluginId, previousPluginId);
    }

    @Override
    public void deletePluginLinksByScopeIdAndScopeType(String scopeId, String scopeType) {
        dataManager.deletePluginLinksByScopeIdAndScopeType(scopeId, scopeType);
    }

    @Override
    public void deleteFixVersionPluginLinksByPluginId(String pluginId) {
        dataManager.deleteFixVersionPluginLinksByPluginId(pluginId);
    }

    @Override
    public void deletePluginLinksByPluginId(String pluginId) {
        dataManager.deletePluginLinksByPluginId(pluginId);
    }
}
