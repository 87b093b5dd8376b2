/*
 * Declares the plugin-model relation operations beyond the generic entity manager: finding the
 * relations of one model id or of several, and deleting every relation of one model id.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.Collection;
import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

public interface PluginModelRelationEntityManager extends EntityManager<PluginModelRelationEntity> {

    List<PluginModelRelationEntity> findModelRelationsByModelId(String modelId);

    List<PluginModelRelationEntity> findModelRelationsByModelIds(Collection<String> modelIds);

    void deleteModelRelationsByModelId(String modelId);

}
