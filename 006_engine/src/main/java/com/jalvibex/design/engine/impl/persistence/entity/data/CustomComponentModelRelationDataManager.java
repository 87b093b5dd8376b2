/*
 * Persistence contract for links between custom components and models, keyed by model id: one
 * method reads a model's relations and the other deletes them.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentModelRelationEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface CustomComponentModelRelationDataManager extends DataManager<CustomComponentModelRelationEntity> {
    
    List<CustomComponentModelRelationEntity> findModelRelationsByModelId(String modelId);
    
    void deleteModelRelationsByModelId(String modelId);
}
