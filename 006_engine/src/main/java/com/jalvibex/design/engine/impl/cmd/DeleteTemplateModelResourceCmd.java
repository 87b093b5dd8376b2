/*
 * Deletes one template model resource of a model. ModelResourceUtil.findTemplateModelResource
 * resolves the pair of model id and resource id. A null result becomes a not-found exception, and
 * the found entity is then deleted through the model resource entity manager reached via the
 * engine configuration.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.ModelResourceUtil;

import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class DeleteTemplateModelResourceCmd implements Command<Void> {

    /**
     * Neither id is validated here; both are passed to the lookup as given.
     */
    protected final String modelId;
    protected final String resourceId;

    public DeleteTemplateModelResourceCmd(String modelId, String resourceId) {
        this.modelId = modelId;
        this.resourceId = resourceId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        ModelResourceEntity templateModelResource = ModelResourceUtil.findTemplateModelResource(modelId, resourceId, commandContext);
        if (templateModelResource == null) {
            // The message names only resourceId, and the exception gets no object class.
            throw new FlowableObjectNotFoundException("No template model resource " + resourceId + " found");
        }
        // The found entity object is deleted, unlike the document-resource command, which deletes
        // by id.
        CommandContextUtil.getDesignEngineConfiguration(commandContext).getEntityManagers().getModelResourceEntityManager().delete(templateModelResource);
        return null;
    }
}
