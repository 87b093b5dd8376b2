/*
 * Renames a model's key and keeps the models that refer to it consistent. After validating the new
 * key, it loads the model and looks for a model that already holds that key for the model's
 * workspace. Forms and pages are searched across both types, and other types only within their own
 * type. A match inside the same workspace is a conflict, while a match from another workspace is
 * allowed and changes how parent models are treated. The key is then set on the entity, each
 * parent found through the relation session is either detached or has its references rewritten,
 * and the stored relations are moved to the new key.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.persistence.cache.ModelRelationSession;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityManager;
import com.jalvibex.design.engine.impl.reference.ModelReferenceExtractorService;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.KeyUtil;
import com.jalvibex.design.engine.impl.util.ModelUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class UpdateModelKeyCmd implements Command<Void> {

    protected String modelId;
    protected String newModelKey;

    public UpdateModelKeyCmd(String modelId, String newModelKey) {
        this.modelId = modelId;
        this.newModelKey = newModelKey;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is empty");
        }

        if (StringUtils.isEmpty(newModelKey)) {
            throw new FlowableIllegalArgumentException("newModelKey is empty");
        }
        
        // The format check runs before any lookup, so an invalid key never reaches the database.
        KeyUtil.validateKey(newModelKey, "newModelKey");

        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelEntityManager modelEntityManager = engineConfiguration.getEntityManagers().getModelEntityManager();
        ModelEntity model = modelEntityManager.findById(modelId);
        if (model == null) {
            throw new FlowableObjectNotFoundException("No model found for id " + modelId, Model.class);
        }
        
        // Renaming a model to its current key is rejected rather than treated as a no-op.
        if (newModelKey.equals(model.getKey())) {
            throw new FlowableIllegalArgumentException("The new model key is the same as the old model key");
        }

        Model matchingModel = null;

        // Forms and pages are looked up with both types in the list, and the model's own type is
        // passed as well.
        if (ModelType.form == model.getModelType() || ModelType.page == model.getModelType()) {
            matchingModel = ModelUtil.findModelWithTypesForWorkspace(newModelKey, Arrays.asList(ModelType.form, ModelType.page)
                    , model.getModelType(), model.getWorkspaceId(), engineConfiguration);

        } else {
            matchingModel = ModelUtil.findModelForWorkspace(newModelKey, model.getModelType(), model.getWorkspaceId(), engineConfiguration);
        }
        
        // A match that belongs to a workspace other than the model's is not a conflict; it only
        // steers the parent handling below.
        if (matchingModel != null && Objects.equals(matchingModel.getWorkspaceId(), model.getWorkspaceId()) ) {
            throw new FlowableConflictException(model.getModelType() + " model with key " + newModelKey 
                            + " already exists in the " + model.getWorkspaceKey() + " workspace");
        }
        
        // The old key is captured before the change because the mapping function below needs it.
        String modelOldKey = model.getKey();
        model.setKey(newModelKey);

        ModelRelationSession relationSession = commandContext.getSession(ModelRelationSession.class);

        Collection<String> parentModelIds = relationSession.findParentModelIds(modelId);
        if (!parentModelIds.isEmpty()) {
            List<ModelEntity> parentModels = modelEntityManager.findModelsByIdsWithContent(parentModelIds);
            ModelReferenceExtractorService referenceExtractorService = engineConfiguration.getModelReferenceExtractorService();

            // Maps only references of this model's type that carry the old key; for example (form,
            // oldKey) gives newModelKey, while (process, oldKey) or (form, otherKey) come back
            // unchanged.
            BiFunction<ModelType, String, String> newKeyForOldKey = (modelType, oldKey) -> {
                if (modelType == model.getModelType() && modelOldKey.equals(oldKey)) {
                    return newModelKey;
                }
                return oldKey;
            };

            for (ModelEntity parentModel : parentModels) {
                // When another workspace already offers the new key, parents from workspaces other
                // than the model's lose their relation to this model instead of being rewritten.
                if (matchingModel != null && !parentModel.getWorkspaceId().equals(model.getWorkspaceId())) {
                    relationSession.removeRelation(parentModel, model);
                    
                } else if (matchingModel == null || matchingModel.getModelType() == model.getModelType()) {
                    referenceExtractorService.extractAndUpdateReferences(parentModel, newKeyForOldKey);
                }
            }

            // The stored relations are moved to the new key only when the model has parents.
            engineConfiguration.getEntityManagers().getModelRelationEntityManager().updateModelKey(model.getId(), newModelKey);
        }

        // When the match has the same type, the relations are handed to the
        // cloned-from-shared-workspace update, with the match and this model as its arguments.
        if (matchingModel != null && matchingModel.getModelType() == model.getModelType()) {
            relationSession.updateModelRelationsForClonedModelFromSharedWorkspace(matchingModel, model);
        }

        return null;
    }

}
