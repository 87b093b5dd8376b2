/*
 * Looks up one resource of a template model by model id and resource id; all lookup and error
 * handling is delegated to ModelResourceUtil.findTemplateModelResource within the current command
 * context.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.impl.util.ModelResourceUtil;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class GetTemplateModelResourceCmd implements Command<ModelResource> {

    protected final String modelId;
    protected final String resourceId;

    public GetTemplateModelResourceCmd(String modelId, String resourceId) {
        this.modelId = modelId;
        this.resourceId = resourceId;
    }

    @Override
    public ModelResource execute(CommandContext commandContext) {
        return ModelResourceUtil.findTemplateModelResource(modelId, resourceId, commandContext);
    }
}
