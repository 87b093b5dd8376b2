/*
 * Fetches a document resource of a package model, by model id and resource id, by delegating to
 * ModelResourceUtil. No checks are made here, so validation and not-found handling belong to that
 * helper.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.impl.util.ModelResourceUtil;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class GetDocumentResourceCmd implements Command<ModelResource> {

    protected final String modelId;
    protected final String resourceId;

    public GetDocumentResourceCmd(String modelId, String resourceId) {
        this.modelId = modelId;
        this.resourceId = resourceId;
    }

    @Override
    public ModelResource execute(CommandContext commandContext) {
        return ModelResourceUtil.findPackageDocumentResource(modelId, resourceId, commandContext);
    }
}
