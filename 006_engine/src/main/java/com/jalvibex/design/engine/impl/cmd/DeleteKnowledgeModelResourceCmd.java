/*
 * Deletes one knowledge model resource of a model. ModelResourceUtil.findKnowledgeModelResource
 * resolves the pair of model id and resource id. A null result becomes a not-found exception, and
 * the found entity is then deleted through the model resource entity manager taken from the engine
 * configuration.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.ModelResourceUtil;

import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class DeleteKnowledgeModelResourceCmd implements Command<Void> {

    /**
     * Neither id is checked here; null or empty values go to the lookup unchanged.
     */
    protected final String modelId;
    protected final String resourceId;

    public DeleteKnowledgeModelResourceCmd(String modelId, String resourceId) {
        this.modelId = modelId;
        this.resourceId = resourceId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        ModelResourceEntity modelResource = ModelResourceUtil.findKnowledgeModelResource(modelId, resourceId, commandContext);
        if (modelResource == null) {
            // The message names only the resource id; the exception gets no object class.
            throw new FlowableObjectNotFoundException("No knowledge model resource " + resourceId + " found");
        }
        // The entity object itself is passed to delete, whereas the document-resource command
        // deletes by id.
        CommandContextUtil.getDesignEngineConfiguration(commandContext).getEntityManagers().getModelResourceEntityManager().delete(modelResource);
        return null;
    }
}
