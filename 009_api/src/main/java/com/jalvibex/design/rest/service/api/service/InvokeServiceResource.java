/*
 * Exposes a POST endpoint that first looks up the addressed package in its workspace. It then
 * forwards the raw request body to InvokeServiceService and returns that service's JSON and status
 * as the response.
 */
package com.jalvibex.design.rest.service.api.service;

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

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class InvokeServiceResource extends BaseModelResource {

    protected InvokeServiceService invokeServiceService;

    public InvokeServiceResource(WorkspaceResourceService workspaceResourceService,
        WorkspacePermissionService workspacePermissionService,
        ModelService modelService, InvokeServiceService invokeServiceService) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.invokeServiceService = invokeServiceService;
    }

    /**
     * The {packageType}s segment binds the enum constant followed by a literal s, so a path such
     * as /workspaces/w1/apps/orders/invoke-service yields packageType app and packageKey orders.
     */
    @ApiOperation(
        nickname = "invokeService",
        value = "Invoke Service",
        produces = "application/json",
        tags = { "Packages" }
    )
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/invoke-service", produces = "application/json")
    public ResponseEntity<JsonNode> invokeService(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
        @RequestBody String body
    ) {
        // The returned package is ignored; the lookup runs only so that any exception it raises
        // stops the request before anything is sent remotely.
        getPackageInWorkspace(workspaceKey, packageType, packageKey, false);

        // Only the body is forwarded, as an unparsed string; the workspace, type and package keys
        // from the path do not reach the remote call.
        return invokeServiceService.invokeService(body);
    }
}
