/*
 * Declares a Flowable Session for model relations, so one instance lives in each command context
 * alongside its other sessions. Relations are created from Model objects, removed by their
 * entities or by a parent and child pair, rebuilt for a parent from imported model ids, and looked
 * up as relation entities or model ids by parent or child.
 */
package com.jalvibex.design.engine.impl.persistence.cache;

import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentModelRelationEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelRelationEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PluginModelRelationEntity;
import com.jalvibex.design.engine.impl.reference.ModelReferences;

import java.util.Collection;
import java.util.List;

import org.flowable.common.engine.impl.interceptor.Session;

/**
 * Model, plugin and custom component relations of one command context, kept in step with the
 * inserts and deletes made through it.
 */
public interface ModelRelationSession extends Session {

    void createRelation(Model parentModel, Model childModel);

    /**
     * The two removal overloads differ in input: this one takes a parent and child entity pair,
     * and the next one takes the relation entity itself.
     */
    void removeRelation(ModelEntity parentModel, ModelEntity childModel);

    void removeRelation(ModelRelationEntity relation);

    /**
     * The overload that takes ModelReferences receives references along with the imported ids;
     * this shorter one gets only the ids.
     */
    void updateModelRelationsForParentModel(Model model, List<String> importedModelIds);

    void updateModelRelationsForParentModel(Model model, ModelReferences modelReferences, List<String> importedModelIds);

    void removeModelRelationsForParentModel(Model model);

    void removeModelPluginRelationsForModel(Model model);

    void updateModelRelationsForClonedModelFromSharedWorkspace(Model originalModel, Model clonedModel);

    Collection<ModelRelationEntity> findChildModelRelations(String parentModelId);

    Collection<String> findChildModelIds(String parentModelId);

    Collection<String> findParentModelIds(String childModelId);

    Collection<String> findPackageModelIdsForChildModel(String childModelId);

    /**
     * These bulk removals take whole collections of model, plugin or custom component relation
     * entities out of the cache, rather than one relation at a time.
     */
    void removeAllRelationsFromCache(Collection<ModelRelationEntity> relations);

    void removeAllPluginRelationsFromCache(Collection<PluginModelRelationEntity> relations);

    void removeAllCustomComponentRelationsFromCache(Collection<CustomComponentModelRelationEntity> relations);
}
