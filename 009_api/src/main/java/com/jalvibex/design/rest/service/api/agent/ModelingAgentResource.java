/*
 * Forwards an invocation request for an agent model to the agent service, after resolving that
 * model within the addressed workspace and package. The controller inherits the model lookup from
 * BaseModelResource. It calls that lookup only so that it can reject the request, and then passes
 * the raw request body unchanged to ModelingAgentService. The service's response entity is
 * returned as is, with the remote status code and JSON.
 */
package com.jalvibex.design.rest.service.api.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ModelingAgentResource extends BaseModelResource {

    /**
     * Performs the outbound HTTP call for each request; it is assigned once in the constructor.
     */
    protected ModelingAgentService modelingAgentService;

    public ModelingAgentResource(WorkspaceResourceService workspaceResourceService,
                                 WorkspacePermissionService workspacePermissionService,
                                 ModelService modelService,
                                 ModelingAgentService modelingAgentService) {

        // The first three dependencies belong to BaseModelResource, which supplies the model
        // lookup used by the endpoint.
        super(workspaceResourceService, workspacePermissionService, modelService);

        this.modelingAgentService = modelingAgentService;
    }

    @ApiOperation(
            value = "Test AI Model",
            produces = "application/json",
            tags = {
                    "Packages"
            },
            nickname = "testAiOperationModel"
    )
    @ApiResponses(
            value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
            }
    )
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/agent/{modelKey}/invoke",
            produces = "application/json"
    )
    public ResponseEntity<JsonNode> testAgentModel(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @RequestBody String body) {

        // The model type is fixed to agent, so this path only addresses agent models. The returned
        // model is discarded, so the call matters only for any exception it raises before
        // forwarding. The two false flags are passed straight through to the base lookup.
        getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey, ModelType.agent, modelKey,
                                        false, false);

        // The body is forwarded as an unparsed string, so it is not validated here; any malformed
        // JSON reaches the remote side.
        return modelingAgentService.executeOperation(body);
    }

}
