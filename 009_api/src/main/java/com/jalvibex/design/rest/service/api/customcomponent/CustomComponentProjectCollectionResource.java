/*
 * REST endpoints for listing and creating custom component projects in the current user's tenant.
 * Both endpoints require form component developer access through the base class. Listing builds a
 * query restricted to the caller's tenant and pages it through PaginateListUtil, sorting by name
 * by default. Creation first checks the DESIGN license, forces the request's state to
 * "initialized" and builds the project with the caller's tenant id. CustomComponentProjectMapper
 * converts the resulting entities into responses.
 */
package com.jalvibex.design.rest.service.api.customcomponent;

import com.jalvibex.design.engine.api.customcomponent.CustomComponentProjectBuilder;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProjectQuery;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentService;
import com.jalvibex.design.engine.impl.customcomponent.CustomComponentProjectQueryProperty;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.FlowableProduct;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.api.query.QueryProperty;
import org.flowable.common.rest.api.DataResponse;
import org.flowable.common.rest.api.PaginateListUtil;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "Custom Component Projects")
@RestController
public class CustomComponentProjectCollectionResource extends BaseCustomComponentResource {

    /**
     * Sort names a request may use, mapped to project query properties; the static block fills it
     * once with exactly id, key and name.
     */
    public static final Map<String, QueryProperty> allowedSortProperties = new HashMap<>();

    static {

        allowedSortProperties.put("id", CustomComponentProjectQueryProperty.ID);
        allowedSortProperties.put("key", CustomComponentProjectQueryProperty.KEY);
        allowedSortProperties.put("name", CustomComponentProjectQueryProperty.NAME);
    }

    protected final LicenseCheckService licenseCheckService;
    /**
     * Created inline rather than injected, and used by both endpoints.
     */
    protected CustomComponentProjectMapper customComponentProjectMapper = new CustomComponentProjectMapper();

    public CustomComponentProjectCollectionResource(CustomComponentService customComponentService, LicenseCheckService licenseCheckService) {
        super(customComponentService);
        this.licenseCheckService = licenseCheckService;
    }

    @ApiOperation(value = "Query Custom Component Projects", nickname = "queryCustomComponentProjects", produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid.")
    })
    @GetMapping(value = "/custom-component-projects", produces = "application/json")
    public DataResponse<CustomComponentProjectResponse> queryCustomComponentProjects(@ModelAttribute CustomComponentProjectQueryRequest request) {

        verifyFormComponentDeveloperAccess();

        // The tenant comes from the security scope, so the client cannot list projects of another
        // tenant.
        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();

        CustomComponentProjectQuery customComponentProjectQuery = customComponentService.createCustomComponentProjectQuery()
            .tenantId(securityScope.getTenantId());

        // The method reference requires the mapper's map to accept the fetched page of projects
        // and return their responses.
        return PaginateListUtil.paginateList(request, customComponentProjectQuery, "name", allowedSortProperties, customComponentProjectMapper::map);

    }

    @ApiOperation(value = "Create Custom Component Project", nickname = "createCustomComponentProject", produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 201, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid.")
    })
    @PostMapping(value = "/custom-component-projects", produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    public CustomComponentProjectResponse createCustomComponentProject(@RequestBody CustomProjectCreateRequest request) {

        // The license check comes before the access check, so an unlicensed installation rejects
        // creation even for admins.
        licenseCheckService.executeLicenseCheck(new FlowableProduct[]{
            DesignFlowableProduct.DESIGN
        });

        verifyFormComponentDeveloperAccess();

        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();

        // Any client-supplied state is overwritten, so every new project starts as "initialized".
        request.setState("initialized");

        // The tenant comes from the caller's scope rather than the request, while key, name,
        // bundle hash and description are copied as given, including nulls.
        CustomComponentProjectBuilder customComponentProjectBuilder = customComponentService.createCustomComponentProjectBuilder()
            .key(request.getKey())
            .tenantId(securityScope.getTenantId())
            .name(request.getName())
            .state(request.getState())
            .uploadedBundleHash(request.getUploadedBundleHash())
            .description(request.getDescription());

        // The entity returned by create() is mapped directly; no second lookup is made.
        return customComponentProjectMapper.map(customComponentProjectBuilder.create());
    }

}
