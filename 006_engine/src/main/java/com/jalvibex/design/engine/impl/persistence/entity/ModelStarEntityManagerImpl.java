/*
 * Passes each operation on star records straight to the ModelStarDataManager held in the inherited
 * dataManager field, which Flowable's base class also uses for insert and generic lookups.
 * findByUserIdModelId returns whatever single entity the data manager finds for the pair.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.data.ModelStarDataManager;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

public class ModelStarEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, ModelStarEntity, ModelStarDataManager>
    implements ModelStarEntityManager {

    public ModelStarEntityManagerImpl(DesignEngineConfiguration engineConfiguration, ModelStarDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    @Override
    public ModelStarEntity findByUserIdModelId(String userId, String modelId) {
        return dataManager.findByUserIdModelId(userId, modelId);
    }

    /**
     * Maps onto the data manager's deleteByUserIdAndModel, whose name differs from this method's.
     */
    @Override
    public void deleteByUserIdAndModelId(String userId, String modelId) {
        dataManager.deleteByUserIdAndModel(userId, modelId);
    }

    @Override
    public void deleteByUserId(String userId) {
        dataManager.deleteByUserId(userId);
    }
}
