/*
 * Declares operations for model history entries: making a copy of a model, querying and counting
 * history, deleting by workspace or by model id, and moving entries to another workspace.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.history.ModelHistory;
import com.jalvibex.design.engine.api.history.ModelHistoryQuery;
import com.jalvibex.design.engine.api.runtime.Model;

import java.util.Collection;
import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

public interface ModelHistoryEntityManager extends EntityManager<ModelHistoryEntity> {

    /**
     * Takes the Model view rather than a ModelEntity, so any Model implementation can be copied
     * into a history entry.
     */
    ModelHistoryEntity createCopy(Model model);

    ModelHistoryQuery createModelHistoryQuery();

    List<ModelHistory> findModelHistoriesByQueryCriteria(ModelHistoryQuery modelHistoryQuery);

    long findModelHistoryCountByQueryCriteria(ModelHistoryQuery modelHistoryQuery);

    void deleteModelsByWorkspaceId(String workspaceId);
    
    void deleteModelsByModelId(String modelId);
    
    /**
     * Changes the workspace for all history entries of the given model ids in one operation.
     */
    void updateWorkspaceId(Collection<String> modelIds, String workspaceId);

}
