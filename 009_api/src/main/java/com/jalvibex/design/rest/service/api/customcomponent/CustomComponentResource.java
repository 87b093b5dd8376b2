/*
 * Serves the REST endpoints that read, update and delete one custom component, addressed by a
 * project key and a component key in the path. All three handlers call the inherited
 * verifyFormComponentDeveloperAccess and resolve the component through
 * getCustomComponentByProjectAndKey. Only the update and delete handlers run the license check,
 * and they run it before the access check. Later steps use the resolved component's id rather than
 * the path keys. The read and update handlers return their result through customComponentMapper,
 * which is built on the injected ObjectMapper.
 */
package com.jalvibex.design.rest.service.api.customcomponent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.customcomponent.CustomComponent;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentService;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentUpdateBuilder;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = { "Custom Components" })
@RestController
public class CustomComponentResource extends BaseCustomComponentResource {

    // Used by the update and delete handlers only; the read handler skips the license check.
    protected final LicenseCheckService licenseCheckService;

    protected final ObjectMapper objectMapper;

    // Not injected and not final: the constructor builds it from the same ObjectMapper the
    // controller receives, so both share one JSON configuration.
    protected CustomComponentMapper customComponentMapper;

    public CustomComponentResource(CustomComponentService customComponentService, LicenseCheckService licenseCheckService, ObjectMapper objectMapper) {
        super(customComponentService);
        this.licenseCheckService = licenseCheckService;
        this.objectMapper = objectMapper;
        this.customComponentMapper = new CustomComponentMapper(objectMapper);
    }

    @ApiOperation(value = "Get Custom Component", nickname = "getCustomComponent", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to get the tenant.")
    })
    @GetMapping(value = "/custom-component-projects/{projectKey}/custom-components/{componentKey}", produces = MediaType.APPLICATION_JSON_VALUE)
    public CustomComponentResponse getCustomComponent(
            @ApiParam(name = "projectKey", value = "The key of the custom component project") @PathVariable String projectKey,
            @ApiParam(name = "componentKey", value = "The key of the custom component") @PathVariable String componentKey) {

        // No license check required, just get
        verifyFormComponentDeveloperAccess();

        // The projectKey is passed on to the mapper as well, so the response carries the project
        // key taken from the request path.
        CustomComponent component = getCustomComponentByProjectAndKey(projectKey, componentKey);
        return customComponentMapper.map(component, projectKey);
    }

    @ApiOperation(value = "Update Custom Component", nickname = "updateCustomComponent", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to get the tenant.")
    })
    @PutMapping(value = "/custom-component-projects/{projectKey}/custom-components/{componentKey}", produces = MediaType.APPLICATION_JSON_VALUE)
    public CustomComponentResponse updateCustomComponent(
            @ApiParam(name = "projectKey", value = "The key of the custom component project") @PathVariable String projectKey,
            @ApiParam(name = "componentKey", value = "The key of the custom component") @PathVariable String componentKey,
            @RequestBody CustomComponentUpdateRequest customComponentUpdateRequest) {

        // The license check comes first, so it runs before the access check, the lookup and the
        // write.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);
        verifyFormComponentDeveloperAccess();

        // Only the id of the looked-up component is used to address the update below.
        CustomComponent component = getCustomComponentByProjectAndKey(projectKey, componentKey);

        // These four values are handed to the builder on every call, whether or not the request
        // set them, unlike the metadata entries below, which are added only when present.
        CustomComponentUpdateBuilder customComponentUpdateBuilder = customComponentService.createCustomComponentUpdateBuilder(component.getId())
                .name(customComponentUpdateRequest.getName())
                .version(customComponentUpdateRequest.getVersion())
                .icon(customComponentUpdateRequest.getIcon())
                .description(customComponentUpdateRequest.getDescription());

        // A null or an empty groups list both leave out the "groups" metadata entry, so the two
        // cases behave the same here.
        if (customComponentUpdateRequest.getGroups() != null && !customComponentUpdateRequest.getGroups().isEmpty()) {
            customComponentUpdateBuilder.addMetaDataInfo("groups", customComponentUpdateRequest.getGroups());
        }
        // StringUtils.isNotEmpty skips null and "" but does not trim, so a superId of " " is still
        // added.
        if (StringUtils.isNotEmpty(customComponentUpdateRequest.getSuperId())) {
            customComponentUpdateBuilder.addMetaDataInfo("superId", customComponentUpdateRequest.getSuperId());
        }
        // Same rule as groups: a null or empty properties value adds no "properties" entry.
        if (customComponentUpdateRequest.getProperties() != null && !customComponentUpdateRequest.getProperties().isEmpty()) {
            customComponentUpdateBuilder.addMetaDataInfo("properties", customComponentUpdateRequest.getProperties());
        }

        // The response is mapped from the component returned by update(), not from the one looked
        // up before the change.
        component = customComponentUpdateBuilder.update();

        return customComponentMapper.map(component, projectKey);
    }

    // The handler is named deleteModel. On success it answers 204 No Content with no body, and the
    // component is removed by id after the key lookup.
    @ApiOperation(value = "Delete Custom Component", nickname="deleteCustomComponent", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.")
    })
    @DeleteMapping(value = "/custom-component-projects/{projectKey}/custom-components/{componentKey}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteModel(
            @ApiParam(name = "projectKey", value = "The key of the custom component project") @PathVariable String projectKey,
            @ApiParam(name = "componentKey", value = "The key of the custom component") @PathVariable String componentKey) {

        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);
        verifyFormComponentDeveloperAccess();

        CustomComponent component = getCustomComponentByProjectAndKey(projectKey, componentKey);
        customComponentService.deleteCustomComponent(component.getId());
    }
}
