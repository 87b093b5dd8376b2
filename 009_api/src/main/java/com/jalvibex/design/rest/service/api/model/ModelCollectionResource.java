/*
 * REST endpoints for one workspace's model collection: paged model queries, paged template queries
 * and model creation. Query endpoints build their filter through the inherited request-based
 * createModelQuery, which already applies the caller's access rules, then widen it with shared or
 * system workspace models and hand it to PaginateListUtil with "lastUpdated" as the default sort.
 * Creation runs in a fixed order: license check, type check, workspace lookup, optional
 * interceptor, permission check, then the create call in ModelResourceService and mapping of the
 * result. The interceptor is optional and may be absent.
 */
package com.jalvibex.design.rest.service.api.model;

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
public class ModelCollectionResource extends BaseModelResource {

    protected final ModelMapper modelMapper;
    protected final ModelResourceService modelResourceService;
    protected final LicenseCheckService licenseCheckService;
    /**
     * Null when no DesignRestApiInterceptor bean is available, since the provider's getIfAvailable
     * returns null; callers check for null before each use.
     */
    protected final DesignRestApiInterceptor restApiInterceptor;

    public ModelCollectionResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
            ModelService modelService, ModelMapper modelMapper, ModelResourceService modelResourceService, LicenseCheckService licenseCheckService,
            ObjectProvider<DesignRestApiInterceptor> restApiInterceptor) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.modelMapper = modelMapper;
        this.modelResourceService = modelResourceService;
        this.licenseCheckService = licenseCheckService;
        this.restApiInterceptor = restApiInterceptor.getIfAvailable();
    }

    @ApiOperation(nickname = "queryModels", value = "Query Models", produces = "application/json", tags = { "Models" })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to query models."),
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/models", produces = "application/json")
    public DataResponse<ModelResponse> queryModels(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ModelAttribute WorkspaceModelsQueryRequest request) {
        // An unknown key fails here, before any query is built.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        ModelQuery query = createModelQuery(request, workspace);

        // Shared and system workspace models are included by default and left out only when the
        // request sets the matching exclude flag.
        if (!request.isExcludeSharedWorkspaceModels()) {
            query.includeSharedWorkspaceModels();
        }

        if (!request.isExcludeSystemWorkspaceModels()) {
            query.includeSystemWorkspaceModels();
        }

        // The mapper receives the whole page list with true as its second argument, and the sort
        // name is checked against the inherited allowed sort table.
        return PaginateListUtil.paginateList(request, query, "lastUpdated", allowedModelSortProperties, models -> modelMapper.map(models, true));
    }

    @ApiOperation(nickname = "queryModelTemplates", value = "Query Model Templates", produces = "application/json", tags = { "Models" })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to query model templates."),
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/model-templates", produces = "application/json")
    public DataResponse<ModelResponse> queryModelTemplates(@ApiParam(name = "workspaceKey",
            value = "The key of the workspace") @PathVariable String workspaceKey, @ModelAttribute ModelQueryRequest request) {
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // Always includes shared and system workspace models and shared templates, then narrows to
        // template models; unlike queryModels, the request cannot exclude these sources.
        ModelQuery query = createModelQuery(request, workspace)
                .includeSharedWorkspaceModels()
                .includeSystemWorkspaceModels()
                .includeSharedModelTemplates()
                .onlyTemplateModels();

        return PaginateListUtil.paginateList(request, query, "lastUpdated", allowedModelSortProperties, models -> modelMapper.map(models, true));
    }

    @ApiOperation(nickname = "createModel", value = "Create a new model in the workspace", code = 201, produces = "application/json", tags = { "Models" })
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to create the model."),
            @ApiResponse(code = 409, message = "Indicates that a model with the key already exists in the workspace.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/models", produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    public ModelResponse createModelInWorkspace(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @RequestBody ModelCreateRequest request) {

        // Runs before any validation, so an unlicensed call fails even when the request is
        // otherwise invalid.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        if (request.getType() == null) {
            throw new FlowableIllegalArgumentException("Model type is mandatory when creating a new model");
        }

        Workspace workspace = getWorkspaceByKey(workspaceKey);

        // The interceptor sees the request before the permission check, so it also runs for
        // callers who are refused afterwards.
        if (restApiInterceptor != null) {
            restApiInterceptor.createModel(workspace, request);
        }

        // The required permission depends on the workspace's allowed package type, checked against
        // the current user's scope.
        if (!workspacePermissionService.hasPermission(DesignPermissions.packageCreatePermission(workspace.getAllowedPackageType()), workspace,
                DesignSecurityUtils.getCurrentUserSecurityScope())) {
            throw new FlowableForbiddenException("No permission to create models in workspace");
        }

        Model model = modelResourceService.createModel(workspace, request);
        ModelResponse response;
        // Content is mapped into the response only when the request carried content.
        if (request.getContent() == null) {
            response = modelMapper.map(model);
        } else {
            response = modelMapper.mapWithContent(model);
        }
        // Set to false directly rather than read from the created model.
        response.setStarred(false);

        return response;
    }
}
