/*
 * Serves paged version-history lists over REST, one for a package and one for a model inside a
 * package. Each endpoint first resolves the live package or model through the inherited
 * BaseModelResource lookups from the path's workspace key, type and key values. It then builds a
 * ModelHistoryQuery restricted to that model's id. The query, the bound ModelVersionsQueryRequest
 * and the sort whitelist go to Flowable's PaginateListUtil, which runs the query for the requested
 * page and turns each ModelHistory into a ModelHistoryResponse through ModelHistoryMapper.map.
 * Both endpoints fill in a descending order before paging when the client gives none, so an
 * unsorted request lists the highest versions first.
 */
package com.jalvibex.design.rest.service.api.model.history;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.history.ModelHistoryQuery;
import com.jalvibex.design.engine.api.history.ModelHistoryService;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.impl.history.ModelHistoryQueryProperty;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.api.query.QueryProperty;
import org.flowable.common.rest.api.DataResponse;
import org.flowable.common.rest.api.PaginateListUtil;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ModelHistoryCollectionResource extends BaseModelResource {
    
    /**
     * Whitelist of sort names a client may pass. It holds only "version", mapped to the history
     * query's version property. It is private and static, filled once in the static block below
     * and not written anywhere else, so concurrent requests only read it.
     */
    private static final Map<String, QueryProperty> allowedModelVersionsSortProperties = new HashMap<>();
    
    static {
        allowedModelVersionsSortProperties.put("version", ModelHistoryQueryProperty.VERSION);
    }
    
    protected final ModelHistoryService modelHistoryService;
    protected final ModelHistoryMapper modelHistoryMapper;
    
    /**
     * Spring injects these. The first three services go to BaseModelResource, whose lookup helpers
     * both endpoints call before touching history.
     */
    public ModelHistoryCollectionResource(WorkspaceResourceService workspaceResourceService,
            WorkspacePermissionService workspacePermissionService,
            ModelService modelService, ModelHistoryService modelHistoryService,
            ModelHistoryMapper modelHistoryMapper) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.modelHistoryService = modelHistoryService;
        this.modelHistoryMapper = modelHistoryMapper;
    }
    
    @ApiOperation(nickname = "getPackageVersions", value = "Get Package Versions", produces = "application/json", tags = { "Packages" })
    @ApiResponses({
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to package.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/versions", produces = "application/json")
    public DataResponse<ModelHistoryResponse> getPackageVersions(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ModelAttribute ModelVersionsQueryRequest request) {
        
        // The history rows are matched by this model's id, not by the package key, so the query
        // only sees versions of the package that was resolved here.
        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);
        
        // Only a missing order is replaced, so an explicit "asc" from the client is kept. This has
        // to happen before paginateList reads the request, or the default would have no effect.
        if (request.getOrder() == null) {
            request.setOrder("desc"); // Default we want the packages with highest version to be on top
        }
        
        // The query is only built here; it is executed inside paginateList with the page bounds
        // and sort taken from the request.
        ModelHistoryQuery query = modelHistoryService.createModelHistoryQuery()
                .modelId(packageModel.getId());
        
        // "version" is the sort used when the request names none. For example, on a package whose
        // versions are numbered 1 to 25, a first page of size 10 with the default order returns
        // versions 25 down to 16.
        return PaginateListUtil.paginateList(request, query, "version", allowedModelVersionsSortProperties, modelHistoryMapper::map);
    }
    
    @ApiOperation(nickname = "getModelVersions", value = "Get Model Versions", 
            produces = "application/json", tags = { "Packages", "Models" })
    @ApiResponses({
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/versions", produces = "application/json")
    public DataResponse<ModelHistoryResponse> getModelVersions(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @ModelAttribute ModelVersionsQueryRequest request) {
        
        // Same resolution for a model inside the package. The query is scoped by the model's own
        // id, so the package's own versions are not mixed into the result.
        Model model = getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey, modelType, modelKey, false, true);
        
        // As above, only a null order is defaulted, and this must happen before paging reads the
        // request.
        if (request.getOrder() == null) {
            request.setOrder("desc"); // Default we want the model versions with highest version to be on top
        }
        
        ModelHistoryQuery query = modelHistoryService.createModelHistoryQuery()
                .modelId(model.getId());
        
        // Same paging and mapping path as the package endpoint, with the same single allowed sort
        // name.
        return PaginateListUtil.paginateList(request, query, "version", allowedModelVersionsSortProperties, modelHistoryMapper::map);
    }
}
