/*
 * Declares the persistence operations for relations between models: creating a query object,
 * listing and counting by its criteria, lookups by package, parent or child model id, id sets for
 * relations involving other packages, a bulk key update and bulk deletes. Extending Flowable's
 * EntityManager adds the generic insert, update, delete and findById for ModelRelationEntity.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.runtime.ModelRelation;
import com.jalvibex.design.engine.api.runtime.ModelRelationQuery;

import java.util.List;
import java.util.Set;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

public interface ModelRelationEntityManager extends EntityManager<ModelRelationEntity> {

    ModelRelationQuery createModelRelationQuery();

    List<ModelRelation> findModelRelationsByQueryCriteria(ModelRelationQuery query);

    long findModelRelationCountByQueryCriteria(ModelRelationQuery query);

    List<ModelRelationEntity> findModelRelationsByPackageModelId(String packageModelId);

    List<ModelRelationEntity> findModelRelationsByParentModelId(String parentModelId);

    List<ModelRelationEntity> findModelRelationsByChildModelId(String childModelId);

    /**
     * This method and the next return a Set of model ids rather than relation entities, so a model
     * id that appears in several relations is reported once.
     */
    Set<String> findModelIdsWithRelationsFromExternalPackages(String packageModelId);

    Set<String> findModelIdsRelationsToExternalPackages(String packageModelId);

    void updateModelKey(String model, String newModelKey);

    void deleteModelRelationsByPackageModelId(String packageModelId);

    void deleteModelRelationsByParentOrChildModelId(String packageModelId);
}
