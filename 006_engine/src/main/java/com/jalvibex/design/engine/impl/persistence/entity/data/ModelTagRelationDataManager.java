/*
 * Declares storage operations for ModelTagRelationEntity on top of Flowable's DataManager.
 * Relations are listed by model id and deleted in bulk either by model id or by tag id, so either
 * side of a link can be cleared.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.impl.persistence.entity.ModelTagRelationEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface ModelTagRelationDataManager extends DataManager<ModelTagRelationEntity> {

    List<ModelTagRelationEntity> findModelTagRelationsByModelId(String modelId);

    void deleteModelTagRelationsByModelId(String modelId);
    
    void deleteModelTagRelationsByModelTagId(String modelTagId);

}
