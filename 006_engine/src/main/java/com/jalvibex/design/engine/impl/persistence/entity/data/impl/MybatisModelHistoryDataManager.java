/*
 * Persists model history entries through named MyBatis statements. createCopy builds an unsaved
 * history entity from a Model, with its tags rendered as a JSON string, and leaves storing it to
 * the caller. Queries from createModelHistoryQuery feed the list and count methods. The delete
 * methods and the workspace update act on all histories of a workspace, of a model, or of a set of
 * model ids.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.history.ModelHistory;
import com.jalvibex.design.engine.api.history.ModelHistoryQuery;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.history.ModelHistoryQueryImpl;
import com.jalvibex.design.engine.impl.persistence.entity.ModelHistoryEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelHistoryEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.ModelHistoryDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelHistoryByModelIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelHistoryByWorkspaceIdMatcher;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisModelHistoryDataManager extends AbstractDesignDataManager<ModelHistoryEntity> implements ModelHistoryDataManager {

    /**
     * Although named like the model matchers, these are typed for history entities; each is paired
     * with the delete statement of the same criteria.
     */
    protected CachedEntityMatcher<ModelHistoryEntity> modelByWorkspaceId = new ModelHistoryByWorkspaceIdMatcher();
    protected CachedEntityMatcher<ModelHistoryEntity> modelByModelId = new ModelHistoryByModelIdMatcher();

    public MybatisModelHistoryDataManager(DesignEngineConfiguration designEngineConfiguration) {
        super(designEngineConfiguration);
    }

    @Override
    public Class<? extends ModelHistoryEntity> getManagedEntityClass() {
        return ModelHistoryEntityImpl.class;
    }

    @Override
    public ModelHistoryEntity create() {
        return new ModelHistoryEntityImpl();
    }

    @Override
    public ModelHistoryEntity createCopy(Model model) {
        // Fields are copied one by one from the source model. The history's own id is not set
        // here, while the model's id goes into modelId to link the snapshot to its model.
        ModelHistoryEntityImpl modelHistory = new ModelHistoryEntityImpl();
        modelHistory.setName(model.getName());
        modelHistory.setKey(model.getKey());
        modelHistory.setDescription(model.getDescription());
        modelHistory.setCreated(model.getCreated());
        modelHistory.setLastUpdated(model.getLastUpdated());
        modelHistory.setCreatedBy(model.getCreatedBy());
        modelHistory.setLastUpdatedBy(model.getLastUpdatedBy());
        modelHistory.setModelEditorJson(model.getModelEditorJson());
        modelHistory.setModelType(model.getModelType());
        modelHistory.setModelSubType(model.getModelSubType());
        modelHistory.setVersion(model.getVersion());
        modelHistory.setComment(model.getComment());
        modelHistory.setModelSvg(model.getModelSvg());
        modelHistory.setWorkspaceId(model.getWorkspaceId());
        modelHistory.setPaletteDefinitionCategory(model.getPaletteDefinitionCategory());
        modelHistory.setPaletteDefinitionKey(model.getPaletteDefinitionKey());
        modelHistory.setModelId(model.getId());

        // Tags are stored as a JSON array of objects that hold only the name; for tags a and b the
        // text is [{"name":"a"},{"name":"b"}]. An empty tag collection leaves tagsJson unset
        // rather than writing an empty array.
        Collection<ModelTag> modelTags = model.getTags();
        if (!modelTags.isEmpty()) {
            // The node comes from the engine's configured ObjectMapper, and toString renders it as
            // JSON text.
            ArrayNode modelTagsArrayNode = engineConfiguration.getObjectMapper().createArrayNode();
            for (ModelTag modelTag : modelTags) {
                modelTagsArrayNode.addObject().put("name", modelTag.getName());
            }
            modelHistory.setTagsJson(modelTagsArrayNode.toString());
        }
        return modelHistory;
    }

    @Override
    public ModelHistoryQuery createModelHistoryQuery() {
        return new ModelHistoryQueryImpl(engineConfiguration.getCommandExecutor());
    }

    @Override
    public List<ModelHistory> findModelHistoriesByQueryCriteria(ModelHistoryQuery query) {
        // The cast expects a query from createModelHistoryQuery; any other implementation fails
        // with a ClassCastException.
        ModelHistoryQueryImpl modelHistoryQuery = (ModelHistoryQueryImpl) query;
        String statement;
        // Only the content flag changes the statement, because history queries here have no tag or
        // star-info variants.
        if (modelHistoryQuery.isIncludeContent()) {
            statement = "selectModelHistoriesWithContentByQueryCriteria";
        } else {
            statement = "selectModelHistoriesWithoutContentByQueryCriteria";
        }
        return getDbSqlSession().selectList(statement, modelHistoryQuery, getManagedEntityClass());
    }

    @Override
    public long findModelHistoryCountByQueryCriteria(ModelHistoryQuery query) {
        // The count takes the query uncast, so one statement serves queries with and without
        // content.
        return (Long) getDbSqlSession().selectOne("selectModelHistoryCountByQueryCriteria", query);
    }

    @Override
    public void deleteModelsByWorkspaceId(String workspaceId) {
        // This removes history rows, not models; the workspace matcher also picks out cached
        // history entities of that workspace.
        bulkDelete("deleteModelHistoriesByWorkspaceId",
                modelByWorkspaceId,
                workspaceId);
    }

    @Override
    public void deleteModelsByModelId(String modelId) {
        // This deletes every history of one model, and the model-id matcher covers cached
        // histories with the same model id.
        bulkDelete("deleteModelHistoriesByModelId",
                modelByModelId,
                modelId);
    }

    @Override
    public void updateWorkspaceId(Collection<String> modelIds, String newWorkspaceId) {
        // Map.of throws NullPointerException if the workspace id or the id collection is null. The
        // ids reach the statement ungrouped, and the update's result is discarded.
        Map<String, Object> input = Map.of("workspaceId", newWorkspaceId, "modelIds", modelIds);
        getDbSqlSession().update("updateModelHistoriesWorkspaceId", input);
    }

}
