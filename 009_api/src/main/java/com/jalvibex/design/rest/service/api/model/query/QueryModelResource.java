/*
 * Exposes REST endpoints for query models. Two routes render a template preview: one addresses the
 * model through a package in a workspace, and the other addresses it directly in the workspace. A
 * third route returns data table parameters. Each handler first resolves the model through the
 * inherited lookup helpers, passing the workspace, the query model type, the key and two boolean
 * flags. It then hands the model to the injected preview or info service. The resource keeps no
 * state beyond the injected services.
 */
package com.jalvibex.design.rest.service.api.model.query;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;
import com.jalvibex.design.rest.service.api.model.datatable.DataTableParametersRepresentation;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class QueryModelResource extends BaseModelResource {

    protected final QueryTemplatePreviewService queryTemplatePreviewService;
    protected final QueryModelInfoService queryModelInfoService;

    /**
     * The first three services go to the base resource; the two query services are kept here for
     * the handlers.
     */
    public QueryModelResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
            ModelService modelService, QueryTemplatePreviewService queryTemplatePreviewService, QueryModelInfoService queryModelInfoService) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.queryTemplatePreviewService = queryTemplatePreviewService;
        this.queryModelInfoService = queryModelInfoService;
    }

    @ApiOperation(value = "Process query template for model in package", nickname = "processQueryTemplateForModelInPackage", produces = "application/json", tags = { "Packages", "Query Models" })
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the resource was created."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/query/{modelKey}/template-preview", produces = "application/json")
    public QueryTemplatePreviewResponse processQueryTemplateInPackage(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @RequestBody QueryTemplatePreviewRequest request) {
        
        // The lookup is restricted to query models, and both flags are false, as in the workspace
        // route.
        Model model = getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey, ModelType.query, modelKey, false, false);
        // A request with missing or empty content makes the preview service throw rather than
        // return a failed response.
        return processQueryTemplate(model, request);
    }

    @ApiImplicitParams(@ApiImplicitParam(name = "fileContent", value = "The file that contains the contents for the resource", required = true,
            paramType = "form", type = "file"))
    @ApiOperation(value = "Process query template for model in workspace", nickname = "processQueryTemplateForModelInWorkspace", produces = "application/json", tags = { "Query Models" })
    @ApiResponses(value = {
        @ApiResponse(code = 201, message = "Indicates the resource was created."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model in the workspace.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/models/query/{modelKey}/template-preview", produces = "application/json")
    public QueryTemplatePreviewResponse processQueryTemplateInWorkspace(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @RequestBody QueryTemplatePreviewRequest request) {
        
        // Same flow as the package route but without package type or key.
        Model model = getModelInWorkspace(workspaceKey, ModelType.query, modelKey, false, false);
        return processQueryTemplate(model, request);
    }

    /**
     * Single hand-off to the preview service, shared by both preview routes, so overriding it
     * changes preview handling for both.
     */
    protected QueryTemplatePreviewResponse processQueryTemplate(Model model, QueryTemplatePreviewRequest request) {
        return queryTemplatePreviewService.processTemplate(model, request);
    }

    @ApiOperation(value = "Get the parameters for a query model when used with a data table", nickname = "getQueryModelDataTableParameters", produces = "application/json", tags = { "Query Models" })
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the parameters were returned."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model in the workspace.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/query/{modelKey}/data-table-parameters", produces = "application/json")
    public DataTableParametersRepresentation getQueryModelDataTableParameters(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey) {
        
        // Looks the model up by workspace and key only, with the first flag true, unlike the
        // preview routes. The result is empty when the model has no type.
        Model model = getModelInWorkspace(workspaceKey, ModelType.query, modelKey, true, false);
        return queryModelInfoService.getDataTableParameters(model);
    }
}
