/*
 * Exposes two POST endpoints under a service model's path that forward an MCP discovery or
 * tool-invocation request to the injected McpDiscoveryService. Each handler first resolves the
 * service model from the workspace, package type, package and model keys through the inherited
 * getModelInPackageAndWorkspace, discards the result, and then passes the request body through
 * unchanged. The path keys are used only for that lookup; the server contacted comes from the
 * request body's URL.
 */
package com.jalvibex.design.rest.service.api.model.service.mcp;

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

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class McpServiceModelResource extends BaseModelResource {

    /**
     * With the shown implementations, this decides whether these endpoints reach an MCP server or
     * fail with a forbidden exception.
     */
    protected final McpDiscoveryService mcpDiscoveryService;

    /**
     * Workspace and model services go to BaseModelResource for the lookup each handler runs.
     */
    public McpServiceModelResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
            ModelService modelService, McpDiscoveryService mcpDiscoveryService) {
        super(workspaceResourceService, workspacePermissionService, modelService);

        this.mcpDiscoveryService = mcpDiscoveryService;
    }

    @ApiOperation(nickname = "discoverMcpTools", value = "Discover tools from an MCP server", tags = { "Service Models" })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the tools have been discovered successfully."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the service model.")})
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/service/{modelKey}/mcp/discover-tools",
            produces = "application/json")
    public McpDiscoverToolsResponse discoverTools(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelKey", value = "The key of the service model") @PathVariable String modelKey,
            @RequestBody McpDiscoverToolsRequest request) {

        // Runs before the MCP call, so if the lookup throws, no outbound connection is made; the
        // two false flags are passed through as the base class defines them.
        getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey, ModelType.service, modelKey, false, false);

        // Errors from the service, such as a blank URL or disabled discovery, propagate unchanged
        // to the caller.
        return mcpDiscoveryService.discoverTools(request);
    }

    @ApiOperation(nickname = "invokeMcpTool", value = "Invoke a tool on an MCP server", tags = { "Packages", "Service Models" })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the tool has been invoked successfully."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the service model.")})
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/service/{modelKey}/mcp/invoke-tool",
            produces = "application/json")
    public McpInvokeToolResponse invokeTool(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelKey", value = "The key of the service model") @PathVariable String modelKey,
            @RequestBody McpInvokeToolRequest request) {

        // Same lookup as in discovery, made before the tool is invoked on the remote server.
        getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey, ModelType.service, modelKey, false, false);

        // Returns the converted tool result even when the tool reports an error; that arrives as
        // the error flag, not as an exception.
        return mcpDiscoveryService.invokeTool(request);
    }
}
