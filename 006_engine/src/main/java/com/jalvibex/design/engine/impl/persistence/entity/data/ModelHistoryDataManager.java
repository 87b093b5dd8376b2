/*
 * Declares storage operations for ModelHistoryEntity on top of Flowable's DataManager. createCopy
 * builds a history entity from a runtime Model. Criteria reads pass the query from
 * createModelHistoryQuery to both the list and count methods. The remaining methods delete
 * histories by workspace or model id, or move a collection of model ids to another workspace.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.api.history.ModelHistory;
import com.jalvibex.design.engine.api.history.ModelHistoryQuery;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.persistence.entity.ModelHistoryEntity;

import java.util.Collection;
import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface ModelHistoryDataManager extends DataManager<ModelHistoryEntity>{
    
    ModelHistoryEntity createCopy(Model model);

    ModelHistoryQuery createModelHistoryQuery();
    
    List<ModelHistory> findModelHistoriesByQueryCriteria(ModelHistoryQuery modelHistoryQuery);
    
    long findModelHistoryCountByQueryCriteria(ModelHistoryQuery modelHistoryQuery);
    
    void deleteModelsByWorkspaceId(String workspaceId);
    
    void deleteModelsByModelId(String modelId);

    void updateWorkspaceId(Collection<String> modelIds, String workspaceId);
}
