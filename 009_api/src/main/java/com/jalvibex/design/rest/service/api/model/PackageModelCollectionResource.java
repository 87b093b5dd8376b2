/*
 * Serves the collection endpoints for packages of one package type in a workspace: a paged query
 * over package models and the creation of a new package. Querying narrows the shared model query
 * to the model type behind the package type and maps results with their content. Creation runs a
 * fixed sequence: license check, model type check or default, workspace lookup, optional
 * interceptor, permission check, then creation by ModelResourceService and mapping by ModelMapper.
 */
package com.jalvibex.design.rest.service.api.model;

import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelQuery;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.DesignRestApiInterceptor;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.security.permissions.DesignPermissions;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.rest.api.DataResponse;
import org.flowable.common.rest.api.PaginateListUtil;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PackageModelCollectionResource extends BaseModelResource {

    protected final ModelMapper modelMapper;
    protected final ModelResourceService modelResourceService;
    protected final LicenseCheckService licenseCheckService;

    /**
     * Optional hook that is null when no interceptor bean is defined; each use is guarded by a
     * null check.
     */
    protected final DesignRestApiInterceptor restApiInterceptor;

    public PackageModelCollectionResource(WorkspaceResourceService workspaceResourceService,
            WorkspacePermissionService workspacePermissionService, ModelService modelService,
            ModelMapper modelMapper,
            ModelResourceService modelResourceService,
            LicenseCheckService licenseCheckService,
            ObjectProvider<DesignRestApiInterceptor> restApiInterceptor) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.modelMapper = modelMapper;
        this.modelResourceService = modelResourceService;
        this.licenseCheckService = licenseCheckService;
        // getIfAvailable yields null rather than failing when no interceptor bean exists.
        this.restApiInterceptor = restApiInterceptor.getIfAvailable();
    }

    @ApiOperation(
            nickname = "queryPackages",
            value = "Query Packages",
            produces = "application/json",
            tags = { "Packages" }
    )
    @ApiResponses(
            value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to query the specific package type.")
            }
    )
    @GetMapping(value = { "/workspaces/{workspaceKey}/{packageType}s" }, produces = "application/json")
    public DataResponse<ModelDetailsResponse> queryPackages(

            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ModelAttribute PackageModelQueryRequest request) {

        Workspace workspace = getWorkspaceByKey(workspaceKey);

        // createModelQuery builds the base query from the request and workspace; the model type
        // filter restricts it to models backing this package type, and includeContent loads the
        // content the mapper needs.
        ModelQuery query = createModelQuery(request, workspace)
                .modelType(packageType.modelType())
                .includeContent();

        // Without a sort parameter results are ordered by lastUpdated, and
        // allowedModelSortProperties limits which sort names are accepted; each page of models is
        // mapped together with its content.
        return PaginateListUtil.paginateList(request, query, "lastUpdated", allowedModelSortProperties, models -> modelMapper.mapWithContent(models, true));
    }

    @ApiOperation(
            nickname = "createPackage",
            value = "Create a new package in the workspace",
            code = 201,
            produces = "application/json",
            tags = { "Packages" }
    )
    @ApiResponses(
            value = {
                    @ApiResponse(code = 201, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to create the package."),
                    @ApiResponse(code = 409, message = "Indicates that a package with the key already exists in the workspace."),
            }
    )
    @PostMapping(value = { "/workspaces/{workspaceKey}/{packageType}s" }, produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    public ModelResponse createPackageModelInWorkspace(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The package type to create") @PathVariable PackageType packageType,
            @RequestBody ModelCreateRequest request) {

        // The license check comes first, so an unlicensed call fails before the request is
        // inspected or the workspace is loaded.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        // A missing type defaults to the model type of the package type in the path, and a
        // different explicit type is rejected, so the path and body cannot disagree; the request
        // object itself is updated with the default.
        if (request.getType() == null) {
            request.setType(packageType.modelType());
        } else if (request.getType() != packageType.modelType()) {
            throw new FlowableIllegalArgumentException("Model type " + request.getType() + " not allowed when creating " + packageType);
        }

        Workspace workspace = getWorkspaceByKey(workspaceKey);

        // The interceptor sees the request after type defaulting but before the permission check,
        // so it also runs for calls that are refused afterwards.
        if (restApiInterceptor != null) {
            restApiInterceptor.createModel(workspace, request);
        }

        // Permission is checked for the specific package type against the current user's security
        // scope; failing it raises a forbidden error and no model is created.
        if (!workspacePermissionService.hasPermission(DesignPermissions.packageCreatePermission(packageType), workspace,
                DesignSecurityUtils.getCurrentUserSecurityScope())) {

            throw new FlowableForbiddenException("No permission to create " + packageType + "s in workspace");
        }

        Model model = modelResourceService.createModel(workspace, request);

        ModelResponse response;

        // Content is included in the response only when the request carried content.
        if (request.getContent() == null) {
            response = modelMapper.map(model);
        } else {
            response = modelMapper.mapWithContent(model);
        }
        // A newly created package is always reported as not starred.
        response.setStarred(false);
        return response;
    }
}
