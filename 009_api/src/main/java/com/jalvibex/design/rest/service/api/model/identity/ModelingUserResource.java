/*
 * Serves read-only REST endpoints that page through and fetch the modeling users of a single
 * package in a workspace. Each handler resolves the package model with the inherited
 * getPackageInWorkspace before anything else, then creates a user query for that model's id.
 * Listing adds optional search text and paging and converts the page with asDataResponse. Fetching
 * filters by user id and throws when nothing matches. Users are returned as ModelingIdentity
 * objects.
 */
package com.jalvibex.design.rest.service.api.model.identity;

import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.Page;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.api.runtime.ModelingIdentityService;
import com.jalvibex.design.engine.api.runtime.ModelingUser;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.rest.api.DataResponse;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ModelingUserResource extends BaseModelResource {

    /**
     * Creates user queries, each tied to one package model id so results never leave that package.
     */
    protected final ModelingIdentityService modelingIdentityService;

    /**
     * Three services are handed to BaseModelResource, which provides the package lookup and the
     * page conversion used below.
     */
    public ModelingUserResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
        ModelService modelService, ModelingIdentityService modelingIdentityService) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.modelingIdentityService = modelingIdentityService;
    }

    /**
     * packageType is bound from the path segment that precedes the literal "s"; searchText is not
     * required, so it is null when omitted.
     */
    @ApiOperation(nickname = "queryModelingUsers", value = "Query Modeling Users", produces = "application/json", tags = {"Packages"})
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")})
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/modeling-users", produces = "application/json")
    public DataResponse<ModelingIdentity> queryModelingUsers(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
        @ApiParam(name = "searchText", value = "The search text") @RequestParam(name = "searchText", required = false) String searchText,
        @ApiParam(name = "start") @RequestParam(defaultValue = "0") int start,
        @ApiParam(name = "size") @RequestParam(defaultValue = "10") int size) {

        // The package must resolve before the user query is built, so a failed lookup stops the
        // request early; the model id from it limits the query to this package.
        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);
        // Paging values pass straight through: defaults give listPage(0, 10), while
        // start=30&size=15 gives listPage(30, 15). A missing searchText is forwarded as null.
        Page<ModelingUser> results = modelingIdentityService.createModelingUserQuery(packageModel.getId())
            .searchText(searchText)
            .listPage(start, size);

        // asDataResponse gets the page plus the ModelingIdentity constructor, which it uses to map
        // each user.
        return asDataResponse(results, ModelingIdentity::new);
    }

    /**
     * Returns one user of the package, or fails when the id matches no user within it.
     */
    @ApiOperation(nickname = "getModelingUser", value = "Get Modeling User", produces = "application/json", tags = {"Packages"})
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")})
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/modeling-users/{userId}", produces = "application/json")
    public ModelingIdentity getModelingUser(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
        @ApiParam(name = "userId", value = "The id of the user") @PathVariable String userId) {

        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);
        // The query carries the package id, so a user known only under another package yields null
        // just like an unknown id.
        ModelingUser result = modelingIdentityService.createModelingUserQuery(packageModel.getId())
            .id(userId)
            .singleResult();

        // A null result is raised as FlowableObjectNotFoundException with the message "User not
        // found" rather than returned as an empty body.
        if (result == null) {
            throw new FlowableObjectNotFoundException("User not found");
        }

        return new ModelingIdentity(result);
    }
}
