/*
 * REST endpoints for listing and creating custom components inside a custom component project.
 * Both endpoints check form component developer access and resolve the project by key within the
 * current tenant, using the base class. Listing restricts a component query to that project's id
 * and pages it through PaginateListUtil. Creation first runs a DESIGN license check and then
 * builds the component from the request body. A CustomComponentMapper built from the injected
 * ObjectMapper turns entities into responses, and it receives the path's project key because the
 * response carries that key.
 */
package com.jalvibex.design.rest.service.api.customcomponent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.customcomponent.CustomComponent;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentBuilder;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentQuery;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentService;
import com.jalvibex.design.engine.impl.customcomponent.CustomComponentQueryProperty;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.license.FlowableProduct;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "Custom Components")
@RestController
public class CustomComponentCollectionResource extends BaseCustomComponentResource {

    /**
     * Maps the sort names a request may use to query properties. It is a public static mutable map
     * that the static block fills once with exactly id, key and name.
     */
    public static final Map<String, QueryProperty> allowedSortProperties = new HashMap<>();

    static {

        allowedSortProperties.put("id", CustomComponentQueryProperty.ID);
        allowedSortProperties.put("key", CustomComponentQueryProperty.KEY);
        allowedSortProperties.put("name", CustomComponentQueryProperty.NAME);
    }

    protected final ObjectMapper objectMapper;
    protected final LicenseCheckService licenseCheckService;
    /**
     * Created in the constructor rather than injected, so the mapper parses metadata with the same
     * ObjectMapper as this resource.
     */
    protected CustomComponentMapper customComponentMapper;

    public CustomComponentCollectionResource(CustomComponentService customComponentService,
                                             ObjectMapper objectMapper,
                                             LicenseCheckService licenseCheckService) {
        super(customComponentService);
        this.objectMapper = objectMapper;
        this.licenseCheckService = licenseCheckService;
        customComponentMapper = new CustomComponentMapper(objectMapper);
    }

    @ApiOperation(value = "Query Custom Components", nickname = "queryCustomComponents", produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid.")
    })
    @GetMapping(value = "/custom-component-projects/{projectKey}/custom-components", produces = "application/json")
    public DataResponse<CustomComponentResponse> queryCustomComponents(
        @ApiParam(name = "projectKey", value = "The key of the custom project") @PathVariable String projectKey,
        @ModelAttribute CustomComponentQueryRequest request) {

        // The access check runs before the project lookup, so a caller without access gets a
        // forbidden error and does not learn whether the project exists.
        verifyFormComponentDeveloperAccess();

        CustomComponentProject customComponentProject = getCustomComponentProjectByKey(projectKey);

        // Filtering by the resolved project id keeps the listing inside the caller's tenant,
        // because the project lookup was tenant-scoped.
        CustomComponentQuery componentQuery = customComponentService.createCustomComponentQuery()
            .projectId(customComponentProject.getId());

        // "name" is the default sort when the request names none; the lambda maps each fetched
        // page of components using the path project key.
        return PaginateListUtil.paginateList(request, componentQuery, "name", allowedSortProperties,
            components -> customComponentMapper.map(components, projectKey));

    }

    @ApiOperation(value = "Create Custom Component", nickname = "createCustomComponent", produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 201, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid.")
    })
    @PostMapping(value = "/custom-component-projects/{projectKey}/custom-components", produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    public CustomComponentResponse createCustomComponent(
        @ApiParam(name = "projectKey", value = "The key of the custom project") @PathVariable String projectKey,
        @RequestBody CustomComponentCreateRequest request) {

        // The license check comes before the access check, so an unlicensed installation rejects
        // creation even for admins.
        licenseCheckService.executeLicenseCheck(new FlowableProduct[]{
            DesignFlowableProduct.DESIGN
        });

        verifyFormComponentDeveloperAccess();

        CustomComponentProject customComponentProject = getCustomComponentProjectByKey(projectKey);

        // state and xmlTag are fixed to "initialized" and "customComponent" whatever the request
        // says; the other fields are copied as given, including nulls.
        CustomComponentBuilder customComponentBuilder = customComponentService.createCustomComponentBuilder()
            .key(request.getKey())
            .projectId(customComponentProject.getId())
            .name(request.getName())
            .state("initialized")
            .xmlTag("customComponent")
            .description(request.getDescription())
            .version(request.getVersion())
            .superId(request.getSuperId())
            .icon(request.getIcon());

        // Groups are written to metadata only when the list is non-null and non-empty, so an empty
        // list leaves no "groups" entry and the mapper then leaves groups unset on the response.
        if (request.getGroups() != null && !request.getGroups().isEmpty()) {
            customComponentBuilder.addMetaDataInfo("groups", request.getGroups());
        }

        CustomComponent customComponent = customComponentBuilder.create();

        // The response uses the path's project key instead of reading the project back from the
        // created component.
        return customComponentMapper.map(customComponent, projectKey);
    }

}
