/*
 * Declares storage operations for ModelStarEntity on top of Flowable's DataManager: one lookup by
 * user id and model id, plus deletes for that pair or for all of one user's entries.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.impl.persistence.entity.ModelStarEntity;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface ModelStarDataManager extends DataManager<ModelStarEntity> {

    ModelStarEntity findByUserIdModelId(String userId, String modelId);

    void deleteByUserIdAndModel(String userId, String modelId);

    void deleteByUserId(String userId);
}
