/*
 * Deletes one package document resource of a model. ModelResourceUtil.findPackageDocumentResource
 * resolves the pair of model id and resource id. A null result becomes a not-found exception;
 * otherwise the resource is deleted by its own id through the model resource entity manager.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.ModelResourceUtil;

import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class DeleteDocumentResourceCmd implements Command<Void> {

    /**
     * Neither id is validated in this class; both go straight to the lookup.
     */
    protected final String modelId;
    protected final String resourceId;

    public DeleteDocumentResourceCmd(String modelId, String resourceId) {
        this.modelId = modelId;
        this.resourceId = resourceId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        ModelResourceEntity templateModelResource = ModelResourceUtil.findPackageDocumentResource(modelId, resourceId, commandContext);
        if (templateModelResource == null) {
            // Only resourceId appears in the message, and no object class is passed to the
            // exception.
            throw new FlowableObjectNotFoundException("No package document resource " + resourceId + " found");
        }
        // Deletes by the id of the entity the lookup returned, not by the resourceId that was
        // passed in.
        CommandContextUtil.getModelResourceEntityManager(commandContext).delete(templateModelResource.getId());
        return null;
    }
}
