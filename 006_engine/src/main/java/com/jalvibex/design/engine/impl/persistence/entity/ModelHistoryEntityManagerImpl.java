/*
 * Keeps history copies of design models and answers queries over them by passing every call
 * straight to the ModelHistoryDataManager given to the constructor. The constructor hands that
 * data manager and the engine configuration to Flowable's AbstractEngineEntityManager, which keeps
 * the data manager in the inherited dataManager field. The inherited insert, update, delete and
 * findById methods use the same field, so this class only adds the copy, query, bulk-delete and
 * workspace-move operations specific to history records.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.history.ModelHistory;
import com.jalvibex.design.engine.api.history.ModelHistoryQuery;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.persistence.entity.data.ModelHistoryDataManager;

import java.util.Collection;
import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

public class ModelHistoryEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, ModelHistoryEntity, ModelHistoryDataManager>
    implements ModelHistoryEntityManager {

    public ModelHistoryEntityManagerImpl(DesignEngineConfiguration engineConfiguration, ModelHistoryDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    /**
     * The history entity is built entirely by the data manager from the given model; this class
     * adds no fields, checks or defaults of its own.
     */
    @Override
    public ModelHistoryEntity createCopy(Model model) {
        return dataManager.createCopy(model);
    }

    @Override
    public ModelHistoryQuery createModelHistoryQuery() {
        return dataManager.createModelHistoryQuery();
    }

    @Override
    public List<ModelHistory> findModelHistoriesByQueryCriteria(ModelHistoryQuery query) {
        return dataManager.findModelHistoriesByQueryCriteria(query);
    }

    @Override
    public long findModelHistoryCountByQueryCriteria(ModelHistoryQuery query) {
        return dataManager.findModelHistoryCountByQueryCriteria(query);
    }

    @Override
    public void deleteModelsByWorkspaceId(String workspaceId) {
        dataManager.deleteModelsByWorkspaceId(workspaceId);
    }

    @Override
    public void deleteModelsByModelId(String modelId) {
        dataManager.deleteModelsByModelId(modelId);
    }

    /**
     * Takes a collection so that the history records of many models can be moved to newWorkspaceId
     * in one data-manager call instead of one call per model.
     */
    @Override
    public void updateWorkspaceId(Collection<String> modelIds, String newWorkspaceId) {
        dataManager.updateWorkspaceId(modelIds, newWorkspaceId);
    }
}
