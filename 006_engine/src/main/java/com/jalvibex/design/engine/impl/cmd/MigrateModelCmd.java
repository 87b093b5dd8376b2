/*
 * Brings a stored model's JSON up to date through the engine's migration service and records the
 * change. The model is loaded with its tags, and the migration service returns a JSON node that
 * may differ from the current one. Only when it differs is a history copy saved and the model
 * updated. Models without JSON and models that are already current are left alone, and the command
 * always returns null.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelHistoryEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelHistoryEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class MigrateModelCmd implements Command<Void> {

    protected final String modelId;

    public MigrateModelCmd(String modelId) {
        this.modelId = modelId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is empty");
        }

        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelEntityManager modelEntityManager = engineConfiguration.getEntityManagers().getModelEntityManager();

        ModelEntity modelEntity = modelEntityManager.findByIdWithTags(modelId);
        if (modelEntity == null) {
            throw new FlowableObjectNotFoundException("Model with id " + modelId + " not found", Model.class);
        }

        JsonNode modelNode = modelEntity.getModelJsonNode();
        // There is nothing to migrate when the model carries no JSON.
        if (modelNode == null) {
            return null;
        }

        JsonNode migratedModelNode = engineConfiguration.getMigrationService().migrateModelNodeIfNeeded(modelEntity);
        // Equality of the JSON trees decides whether migration changed anything; an unchanged tree
        // means no history entry and no version bump.
        if (modelNode.equals(migratedModelNode)) {
            return null;
        }

        ModelHistoryEntityManager modelHistoryEntityManager = engineConfiguration.getEntityManagers().getModelHistoryEntityManager();
        // The copy is taken before the entity is changed below, so the history row keeps the
        // pre-migration JSON and version; moving it after the setters would lose the old content.
        ModelHistoryEntity modelHistory = modelHistoryEntityManager.createCopy(modelEntity);
        modelHistory.setComment("Model migrated");
        modelHistoryEntityManager.insert(modelHistory);

        modelEntity.setLastUpdatedBy(Authentication.getAuthenticatedUserId());
        modelEntity.setLastUpdated(commandContext.getClock().getCurrentTime());
        modelEntity.setModelJsonNode(migratedModelNode);
        // The version rises by one for each migration that changes the model, so 4 becomes 5.
        modelEntity.setVersion(modelEntity.getVersion() + 1);

        return null;
    }
}
