// Stand-in: the AI chat and model-generation part is not in this tree; this type holds only what
// RestAiAutoConfiguration and DesignAiRestConfiguration construct and call, and does no AI work.
package com.jalvibex.design.ai.rest.service.api;

import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.model.ModelPermissionService;

/**
 * Default AI REST API interceptor, on the model and workspace permission services.
 */
public class DefaultDesignAiRestApiInterceptor implements DesignAiRestApiInterceptor {

    protected final ModelPermissionService modelPermissionService;
    protected final WorkspacePermissionService workspacePermissionService;

    public DefaultDesignAiRestApiInterceptor(ModelPermissionService modelPermissionService, WorkspacePermissionService workspacePermissionService) {
        this.modelPermissionService = modelPermissionService;
        this.workspacePermissionService = workspacePermissionService;
    }
}
