/*
 * Implements relation persistence by forwarding each call unchanged to the
 * ModelRelationDataManager held in the inherited dataManager field, which Flowable's base class
 * also uses for insert, update, delete and findById on single relations. No method here filters,
 * copies or checks its arguments or results, so the behaviour on null ids, empty results or
 * missing rows is entirely that of the data manager. Query objects come from
 * createModelRelationQuery and are then passed back to the list and count methods.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.runtime.ModelRelation;
import com.jalvibex.design.engine.api.runtime.ModelRelationQuery;
import com.jalvibex.design.engine.impl.persistence.entity.data.ModelRelationDataManager;

import java.util.List;
import java.util.Set;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

public class ModelRelationEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, ModelRelationEntity, ModelRelationDataManager>
    implements ModelRelationEntityManager {

    public ModelRelationEntityManagerImpl(DesignEngineConfiguration engineConfiguration, ModelRelationDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    @Override
    public ModelRelationQuery createModelRelationQuery() {
        return dataManager.createModelRelationQuery();
    }

    @Override
    public List<ModelRelation> findModelRelationsByQueryCriteria(ModelRelationQuery query) {
        return dataManager.findModelRelationsByQueryCriteria(query);
    }

    @Override
    public long findModelRelationCountByQueryCriteria(ModelRelationQuery query) {
        return dataManager.findModelRelationCountByQueryCriteria(query);
    }

    @Override
    public List<ModelRelationEntity> findModelRelationsByPackageModelId(String packageModelId) {
        return dataManager.findModelRelationsByPackageModelId(packageModelId);
    }

    @Override
    public List<ModelRelationEntity> findModelRelationsByParentModelId(String parentModelId) {
        return dataManager.findModelRelationsByParentModelId(parentModelId);
    }

    @Override
    public List<ModelRelationEntity> findModelRelationsByChildModelId(String childModelId) {
        return dataManager.findModelRelationsByChildModelId(childModelId);
    }

    /**
     * Maps onto the data manager's findModelRelationsWithExternalPackages, whose name differs from
     * this method's; renaming either side must keep this mapping in step.
     */
    @Override
    public Set<String> findModelIdsWithRelationsFromExternalPackages(String packageModelId) {
        return dataManager.findModelRelationsWithExternalPackages(packageModelId);
    }

    /**
     * Maps onto findModelRelationsToExternalPackages on the data manager and returns its Set to
     * the caller without change.
     */
    @Override
    public Set<String> findModelIdsRelationsToExternalPackages(String packageModelId) {
        return dataManager.findModelRelationsToExternalPackages(packageModelId);
    }

    /**
     * Relation rows hold their own model key, which ModelRelationEntity sets through setModelKey,
     * so this bulk update is the operation that changes the stored key on the relations of one
     * model.
     */
    @Override
    public void updateModelKey(String modelId, String newModelKey) {
        dataManager.updateModelKey(modelId, newModelKey);
    }

    @Override
    public void deleteModelRelationsByPackageModelId(String packageModelId) {
        dataManager.deleteModelRelationsByPackageModelId(packageModelId);
    }

    @Override
    public void deleteModelRelationsByParentOrChildModelId(String packageModelId) {
        dataManager.deleteModelRelationsByParentOrChildModelId(packageModelId);
    }
}
