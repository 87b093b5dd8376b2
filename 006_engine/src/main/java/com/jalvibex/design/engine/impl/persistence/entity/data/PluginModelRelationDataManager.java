/*
 * Declares storage operations for PluginModelRelationEntity on top of Flowable's DataManager.
 * Relations can be read for one model id or for a whole collection of model ids in one call, and
 * deleted per model id.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.impl.persistence.entity.PluginModelRelationEntity;

import java.util.Collection;
import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface PluginModelRelationDataManager extends DataManager<PluginModelRelationEntity> {

    List<PluginModelRelationEntity> findModelRelationsByModelId(String plugin);
    
    List<PluginModelRelationEntity> findModelRelationsByModelIds(Collection<String> modelIds);

    void deleteModelRelationsByModelId(String modelId);
}
