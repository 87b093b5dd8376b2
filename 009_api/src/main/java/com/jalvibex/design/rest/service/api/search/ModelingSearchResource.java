/*
 * Exposes one POST endpoint that runs a query model against the remote platform's search API so a
 * modeler can test it. The handler resolves the query model in the given package and workspace
 * through the inherited getModelInPackageAndWorkspace, discards the result, and forwards the
 * request body to ModelingSearchService, returning the remote JSON as is.
 */
package com.jalvibex.design.rest.service.api.search;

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

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController

public class ModelingSearchResource extends BaseModelResource {

    /**
     * Constructor-injected; carries the license check and the remote search call.
     */
    protected ModelingSearchService modelingSearchService;

    public ModelingSearchResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
            ModelService modelService, ModelingSearchService modelingSearchService) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.modelingSearchService = modelingSearchService;
    }

    /**
     * Both path and body are needed: the path names the stored query model to check, while the
     * body carries what is actually sent.
     */
    @ApiOperation(nickname = "testQueryModel", value = "Test Query Model", produces = MediaType.APPLICATION_JSON_VALUE, tags = { "Packages" })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/query/{modelKey}/test", produces = MediaType.APPLICATION_JSON_VALUE)
    public JsonNode testQueryModel(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @RequestBody ModelingSearchRequest modelingSearchRequest) {

        // Used only as a gate: the looked-up model is not passed on, so the search uses the
        // queryModel from the request body, not the stored model's content. Any exception from the
        // lookup stops the request before the remote search.
        getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey, ModelType.query, modelKey, false, false);

        // The source index in the body picks the remote endpoint; an unsupported value fails
        // inside the service, after this check has passed.
        return modelingSearchService.executeSearch(modelingSearchRequest);
    }
}
