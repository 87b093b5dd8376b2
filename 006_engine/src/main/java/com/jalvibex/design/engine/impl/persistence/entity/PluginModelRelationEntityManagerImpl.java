/*
 * Implements plugin-model relation persistence by handing each lookup and deletion straight to the
 * plugin-model relation data manager given at construction. It keeps no state of its own and adds
 * no checks, so null or empty arguments reach the data manager unchanged.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.data.PluginModelRelationDataManager;

import java.util.Collection;
import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

public class PluginModelRelationEntityManagerImpl
    extends AbstractEngineEntityManager<DesignEngineConfiguration, PluginModelRelationEntity, PluginModelRelationDataManager>
    implements PluginModelRelationEntityManager {

    /**
     * The base class stores both arguments and exposes the data manager as the dataManager field
     * that every method below delegates to.
     */
    public PluginModelRelationEntityManagerImpl(DesignEngineConfiguration engineConfiguration, PluginModelRelationDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    @Override
    public List<PluginModelRelationEntity> findModelRelationsByModelId(String modelId) {
        return dataManager.findModelRelationsByModelId(modelId);
    }

    @Override
    public List<PluginModelRelationEntity> findModelRelationsByModelIds(Collection<String> modelIds) {
        return dataManager.findModelRelationsByModelIds(modelIds);
    }

    @Override
    public void deleteModelRelationsByModelId(String modelId) {
        // This is a bulk delete through the data manager and does not go through this manager's
        // delete(entity) path.
        dataManager.deleteModelRelationsByModelId(modelId);
    }
}
