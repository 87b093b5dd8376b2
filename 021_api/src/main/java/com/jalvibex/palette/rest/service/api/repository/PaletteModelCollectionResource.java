/*
 * Serves the palette model collection endpoint under /palette-repository/palette-models. GET lists
 * the palette models of the caller's tenant page by page, and POST creates a new model from an
 * existing palette definition. Both methods read the caller's tenant and user id from the current
 * security scope and query through the model or palette repository services. They turn results
 * into responses with PaletteModelMapper: list entries carry star flags, and the created model
 * carries its content but no star flag.
 */
package com.jalvibex.palette.rest.service.api.repository;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelQuery;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.impl.runtime.ModelQueryProperty;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.FlowableProduct;
import com.jalvibex.license.LicenseCheckService;
import com.jalvibex.palette.api.PaletteRepositoryService;
import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.query.QueryProperty;
import org.flowable.common.rest.api.DataResponse;
import org.flowable.common.rest.api.PaginateListUtil;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PaletteModelCollectionResource extends BasePaletteManagementResource {
    
    /**
     * Sort keys a query request may name, each mapped to the model query property it orders by;
     * "lastUpdated" is also the default sort passed to the paginator in queryPaletteModels.
     */
    protected static final Map<String, QueryProperty> allowedPaletteModelSortProperties = new HashMap<>();
    static {
        allowedPaletteModelSortProperties.put("lastUpdated", ModelQueryProperty.LAST_UPDATED);
        allowedPaletteModelSortProperties.put("name", ModelQueryProperty.MODEL_NAME);
    }
    
    protected final ModelService modelService;
    protected final PaletteModelResourceService paletteModelResourceService;
    protected final PaletteRepositoryService paletteRepositoryService;
    protected final PaletteModelMapper paletteModelMapper;
    /**
     * Used only at the start of createPaletteModel; the query endpoint runs no license check.
     */
    protected final LicenseCheckService licenseCheckService;
    
    public PaletteModelCollectionResource(ModelService modelService, PaletteModelResourceService paletteModelResourceService, PaletteRepositoryService paletteRepositoryService,
            PaletteModelMapper paletteModelMapper, LicenseCheckService licenseCheckService) {
        this.modelService = modelService;
        this.paletteModelResourceService = paletteModelResourceService;
        this.paletteRepositoryService = paletteRepositoryService;
        this.paletteModelMapper = paletteModelMapper;
        this.licenseCheckService = licenseCheckService;
    }
    
    @ApiOperation(value = "Query Palette Models", tags = { "Palette Models" }, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."), 
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to query apps.") })
    @GetMapping(value = "/palette-repository/palette-models", produces = MediaType.APPLICATION_JSON_VALUE)
    public DataResponse<PaletteModelResponse> queryPaletteModels(@ModelAttribute PaletteModelQueryRequest request) {
        // Tenant and user come from the security scope, not from the request, so the listing is
        // always restricted to the caller's tenant.
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        ModelQuery query = modelService.createModelQuery()
                .modelType(ModelType.palette)
                .tenantId(scope.getTenantId());

        // isNotEmpty treats null and "" alike, so an empty scopeType or searchText adds no filter;
        // scopeType is matched against the palette definition category.
        if (StringUtils.isNotEmpty(request.getScopeType())) {
            query.paletteDefinitionCategory(request.getScopeType());
        }
        if (StringUtils.isNotEmpty(request.getSearchText())) {
            query.searchText(request.getSearchText());
        }
        // Restricts the result to models the caller starred; when false, starred and unstarred
        // models both come back.
        if (request.isOnlyStarredModels()) {
            query.starredBy(scope.getUserId());
        }

        // Requested even without the starred filter, because the mapper below is called with true
        // and copies each model's starred flag into the response.
        query.includeModelStarInfoFor(scope.getUserId());

        // Paging and sorting come from the PaginateRequest fields of the request; with no sort
        // given, results are ordered by lastUpdated, and each page of models is mapped to
        // responses that include the star flag.
        return PaginateListUtil.paginateList(request, query, "lastUpdated", allowedPaletteModelSortProperties, 
                models -> paletteModelMapper.map(models, true));
    }
    
    @ApiOperation(value = "Create a new palette model", tags = { "Palette Models" }, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."), 
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to create the app."),
            @ApiResponse(code = 409, message = "Indicates that an app with the key already exists in the workspace.")
    })
    @PostMapping(value = "/palette-repository/palette-models", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    public PaletteModelResponse createPaletteModel(@RequestBody PaletteModelCreateRequest request) {
        // The license check runs before the security scope is read, so an unlicensed installation
        // fails before any access or input check.
        licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.DESIGN });

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        // Access is validated before the request body is inspected, so an unauthorised caller gets
        // the access error even when the body is invalid.
        validatePaletteManagementAccess(scope);

        // A null or empty id is rejected here instead of running a lookup with no id.
        if (StringUtils.isEmpty(request.getPaletteDefinitionId())) {
            throw new FlowableIllegalArgumentException("palette definition id is required");
        }

        String tenantId = scope.getTenantId();

        PaletteDefinition paletteDefinition = paletteRepositoryService.createPaletteDefinitionQuery()
                .id(request.getPaletteDefinitionId())
                .tenantId(tenantId)
                .singleResult();

        // For example, with tenant "acme" and a definition stored only under "default", the first
        // query returns null and this one finds it. A null tenant id also takes this path, since
        // it never equals "default".
        if (paletteDefinition == null && !Objects.equals(tenantId, "default")) {
            // Try again on the default tenant if the palette definition is missing and if the tenant is not default
            paletteDefinition = paletteRepositoryService.createPaletteDefinitionQuery()
                    .id(request.getPaletteDefinitionId())
                    .tenantId("default")
                    .singleResult();
        }

        if (paletteDefinition == null) {
            throw new FlowableIllegalArgumentException("could not find palette definition for provided id");
        }

        // The model is created in the caller's tenant even when its definition was found in the
        // default tenant.
        Model paletteModel = paletteModelResourceService.createModel(paletteDefinition, request, tenantId);
        // Returns the new model with its JSON content but without star information, since false is
        // passed as the flag.
        return paletteModelMapper.mapWithContent(paletteModel, false);
    }
}
