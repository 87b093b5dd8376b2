/*
 * Serves read-only REST endpoints that list and fetch the modeling groups of one package in a
 * workspace. Both handlers first resolve the package model through the inherited
 * getPackageInWorkspace, then build a group query scoped to that model's id, so the package lookup
 * always runs before any group lookup. The listing handler applies optional search text and paging
 * and hands the resulting page to asDataResponse. The single lookup filters by id and turns a
 * missing result into an exception. Every group leaves the class wrapped in a ModelingIdentity.
 */
package com.jalvibex.design.rest.service.api.model.identity;

import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.Page;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.api.runtime.ModelingGroup;
import com.jalvibex.design.engine.api.runtime.ModelingIdentityService;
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
public class ModelingGroupResource extends BaseModelResource {

    /**
     * Source of group queries; each query is created for one package model id and only searches
     * within it.
     */
    protected final ModelingIdentityService modelingIdentityService;

    /**
     * The workspace, permission and model services go to the base class, which supplies
     * getPackageInWorkspace and asDataResponse used by both handlers.
     */
    public ModelingGroupResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
        ModelService modelService, ModelingIdentityService modelingIdentityService) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.modelingIdentityService = modelingIdentityService;
    }

    /**
     * The URL appends a literal "s" to the packageType segment, which Spring binds to the
     * PackageType enum; searchText is optional and may arrive as null.
     */
    @ApiOperation(nickname = "queryModelingGroups", value = "Query Modeling Groups", produces = "application/json", tags = {"Packages"})
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")})
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/modeling-groups", produces = "application/json")
    public DataResponse<ModelingIdentity> queryModelingGroups(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
        @ApiParam(name = "searchText", value = "The search text") @RequestParam(name = "searchText", required = false) String searchText,
        @ApiParam(name = "start") @RequestParam(defaultValue = "0") int start,
        @ApiParam(name = "size") @RequestParam(defaultValue = "10") int size) {

        // Runs first so that a failed package lookup ends the request before any group query; the
        // returned model's id, not packageKey, is what scopes the query.
        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);
        // start and size reach listPage unchanged: with no parameters the call is listPage(0, 10),
        // and start=20&size=5 gives listPage(20, 5). A null searchText is passed to the query as
        // is.
        Page<ModelingGroup> results = modelingIdentityService.createModelingGroupQuery(packageModel.getId())
            .searchText(searchText)
            .listPage(start, size);

        // The whole page goes to asDataResponse with the ModelingIdentity constructor as the
        // mapping for each group.
        return asDataResponse(results, ModelingIdentity::new);
    }

    /**
     * Returns one group of the package, or fails when no group with that id exists within the
     * package.
     */
    @ApiOperation(nickname = "getModelingGroup", value = "Get Modeling Group", produces = "application/json", tags = {"Packages"})
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")})
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/modeling-groups/{groupId}", produces = "application/json")
    public ModelingIdentity getModelingGroup(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
        @ApiParam(name = "groupId", value = "The id / key of the group") @PathVariable String groupId) {

        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);
        // Because the query is bound to this package's id, a group that exists only under another
        // package also comes back as null here.
        ModelingGroup result = modelingIdentityService.createModelingGroupQuery(packageModel.getId())
            .id(groupId)
            .singleResult();

        // A null result is reported as FlowableObjectNotFoundException with the message "Group not
        // found" instead of returning an empty body.
        if (result == null) {
            throw new FlowableObjectNotFoundException("Group not found");
        }

        return new ModelingIdentity(result);
    }
}
