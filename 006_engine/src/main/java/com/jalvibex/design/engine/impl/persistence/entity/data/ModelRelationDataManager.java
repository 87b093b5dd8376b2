/*
 * Declares storage operations for ModelRelationEntity on top of Flowable's DataManager. Criteria
 * reads use the query from createModelRelationQuery for both list and count. Direct lookups return
 * entities by package model id, by parent model id or by child model id. Writes delete by package,
 * delete by a model id on either side, or change a stored key.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.api.runtime.ModelRelation;
import com.jalvibex.design.engine.api.runtime.ModelRelationQuery;
import com.jalvibex.design.engine.impl.persistence.entity.ModelRelationEntity;

import java.util.List;
import java.util.Set;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface ModelRelationDataManager extends DataManager<ModelRelationEntity> {

    ModelRelationQuery createModelRelationQuery();

    List<ModelRelation> findModelRelationsByQueryCriteria(ModelRelationQuery modelRelationQuery);

    long findModelRelationCountByQueryCriteria(ModelRelationQuery modelRelationQuery);

    List<ModelRelationEntity> findModelRelationsByPackageModelId(String packageModelId);

    List<ModelRelationEntity> findModelRelationsByParentModelId(String parentModelId);

    List<ModelRelationEntity> findModelRelationsByChildModelId(String childModelId);

    void deleteModelRelationsByPackageModelId(String packageModelId);

    /**
     * One call covers both the parent side and the child side, matching the two lookups above.
     */
    void deleteModelRelationsByParentOrChildModelId(String modelId);

    /**
     * The two external-package lookups return a Set of strings, not entities, so any repeated
     * value appears once.
     */
    Set<String> findModelRelationsWithExternalPackages(String packageModelId);
    
    void updateModelKey(String modelId, String key);

    Set<String> findModelRelationsToExternalPackages(String packageModelId);

}
