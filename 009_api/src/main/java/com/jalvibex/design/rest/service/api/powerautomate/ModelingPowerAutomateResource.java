/*
 * Exposes two GET endpoints that let a user with access to a package browse Power Automate flows
 * held on the remote platform. Each handler first resolves the package through the inherited
 * getPackageInWorkspace and discards the result, then delegates to ModelingPowerAutomateService
 * and returns its JSON unchanged. The path parameters only gate access: none of them reaches the
 * remote call, which depends only on the search text or the flow id.
 */
package com.jalvibex.design.rest.service.api.powerautomate;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController

public class ModelingPowerAutomateResource extends BaseModelResource {

    /**
     * Injected through the constructor and shared by both handlers; it runs the license check and
     * makes the remote HTTP call.
     */
    protected ModelingPowerAutomateService modelingPowerAutomateService;

    public ModelingPowerAutomateResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
            ModelService modelService, ModelingPowerAutomateService modelingPowerAutomateService) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.modelingPowerAutomateService = modelingPowerAutomateService;
    }

    /**
     * The "{packageType}s" segment binds packageType to the text before the trailing "s" of that
     * segment, which Spring converts to the PackageType enum; a value matching no constant fails
     * conversion before the method runs.
     */
    @ApiOperation(nickname = "queryPowerAutomateHooks", value = "Query PowerAutomate Hooks", produces = MediaType.APPLICATION_JSON_VALUE, tags = { "Packages" })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/power-automate/flows", produces = MediaType.APPLICATION_JSON_VALUE)
    public JsonNode searchPowerAutomateFlows(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @RequestParam(required = false) String searchText) {

        // The returned package is ignored; the call is made only for its checks, and any exception
        // it throws ends the request before the service contacts the remote platform.
        getPackageInWorkspace(workspaceKey, packageType, packageKey, false);

        // searchText is null when the query parameter is absent; the service then sends the flows
        // request with no filter.
        return modelingPowerAutomateService.findFlows(searchText);
    }

    @ApiOperation(nickname = "getPowerAutomateHooksByKey", value = "Get PowerAutomate Hooks", produces = MediaType.APPLICATION_JSON_VALUE, tags = { "Packages" })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/power-automate/flows/{flowId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public JsonNode getPowerAutomateFlow(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "flowId", value = "The id of the flow") @PathVariable String flowId) {

        // Same gate as the search endpoint: the package must resolve before the flow is fetched,
        // even though the flow id is not tied to the package here.
        getPackageInWorkspace(workspaceKey, packageType, packageKey, false);

        // flowId is passed as received; the service URL-encodes it so it stays a single path
        // segment.
        return modelingPowerAutomateService.getFlow(flowId);
    }

}
