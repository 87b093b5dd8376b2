/*
 * Exposes two read-only REST endpoints under a package in a workspace that return ABBYY skill data
 * as JSON. Each handler first resolves the package through the inherited getPackageInWorkspace and
 * discards the result, then delegates to ModelingAbbyyService, which fetches the data from the
 * remote platform. The service call is reached only if that lookup returns without throwing, so
 * the lookup acts as the access gate for both endpoints.
 */
package com.jalvibex.design.rest.service.api.abbyy;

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

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API resource (controller) that is responsible for working with the Abbyy Cloud Service
 */
@RestController
public class ModelingAbbyyResource extends BaseModelResource {

    /**
     * Delegate for the remote skill calls, set once in the constructor and shared by both
     * handlers.
     */
    protected final ModelingAbbyyService modelingAbbyyService;

    public ModelingAbbyyResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
            ModelService modelService, ModelingAbbyyService modelingIdentityService) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        // The constructor parameter is named modelingIdentityService, but it is the ABBYY service
        // stored here.
        this.modelingAbbyyService = modelingIdentityService;
    }

    /**
     * The literal s after {packageType} in the path means a segment ending in s binds packageType
     * to the text before that s.
     */
    @ApiOperation(nickname = "queryAbbyySkills", value = "Query Abbyy Skills", produces = "application/json", tags = { "Packages" })
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/abbyy/skills", produces = "application/json")
    public JsonNode getAbbyySkills(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey) {

        // Will check that the user has sufficient privileges
        getPackageInWorkspace(workspaceKey, packageType, packageKey, false);

        // Returns the remote JSON as parsed by the service, with no flattening of nested fields.
        return modelingAbbyyService.getSkills();
    }

    /**
     * skillId is placed straight into the remote URL path by the service, so its value alone
     * decides which remote skill is requested.
     */
    @ApiOperation(nickname = "getAbbyySkill", value = "Get Abbyy Skill", produces = "application/json", tags = { "Packages" })
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/abbyy/skills/{skillId}", produces = "application/json")
    public JsonNode getAbbyySkill(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "skillId", value = "The ID of the ABBYY skill") @PathVariable String skillId) {

        // Will check that the user has sufficient privileges
        getPackageInWorkspace(workspaceKey, packageType, packageKey, false);

        // Unlike the list endpoint, the single skill comes back with its nested fields flattened
        // into one list with dotted names.
        return modelingAbbyyService.getSkill(skillId);
    }


}
