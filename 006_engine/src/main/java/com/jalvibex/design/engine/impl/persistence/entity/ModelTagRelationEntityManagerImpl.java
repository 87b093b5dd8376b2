/*
 * Forwards tag-link lookups and bulk deletes to the ModelTagRelationDataManager held in the
 * inherited dataManager field, which Flowable's base class also uses for insert, update, delete
 * and findById on single links.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.data.ModelTagRelationDataManager;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

public class ModelTagRelationEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, ModelTagRelationEntity, ModelTagRelationDataManager>
    implements ModelTagRelationEntityManager {

    public ModelTagRelationEntityManagerImpl(DesignEngineConfiguration engineConfiguration, ModelTagRelationDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    @Override
    public List<ModelTagRelationEntity> findModelTagRelationsByModelId(String modelId) {
        return dataManager.findModelTagRelationsByModelId(modelId);
    }

    /**
     * This delete and the next remove links from either side, by model or by tag, each in a single
     * data-manager call.
     */
    @Override
    public void deleteModelTagRelationsByModelId(String modelId) {
        dataManager.deleteModelTagRelationsByModelId(modelId);
    }

    @Override
    public void deleteModelTagRelationsByModelTagId(String modelTagId) {
        dataManager.deleteModelTagRelationsByModelTagId(modelTagId);
    }
}
