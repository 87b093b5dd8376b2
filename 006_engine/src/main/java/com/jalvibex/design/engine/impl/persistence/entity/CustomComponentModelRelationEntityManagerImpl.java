/*
 * Forwards both model-id methods unchanged to the CustomComponentModelRelationDataManager given at
 * construction. The inherited AbstractEngineEntityManager uses the same data manager to insert,
 * update and delete single relations.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.data.CustomComponentModelRelationDataManager;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

/**
 * Delegates to CustomComponentModelRelationDataManager.
 */
public class CustomComponentModelRelationEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, CustomComponentModelRelationEntity, CustomComponentModelRelationDataManager>
        implements CustomComponentModelRelationEntityManager {

    public CustomComponentModelRelationEntityManagerImpl(DesignEngineConfiguration engineConfiguration, CustomComponentModelRelationDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    @Override
    public List<CustomComponentModelRelationEntity> findModelRelationsByModelId(String modelId) {
        return dataManager.findModelRelationsByModelId(modelId);
    }

    /**
     * Deletes by model id through the data manager in one call, without loading each relation and
     * calling the inherited delete.
     */
    @Override
    public void deleteModelRelationsByModelId(String modelId) {
        dataManager.deleteModelRelationsByModelId(modelId);
    }
}
