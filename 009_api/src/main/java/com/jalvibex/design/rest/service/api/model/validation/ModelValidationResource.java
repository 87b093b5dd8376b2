/*
 * Exposes REST endpoints for single models inside a package. One endpoint validates JSON model
 * content sent by the client, and the other returns the validator's message translations for a
 * language. Both endpoints first resolve the model through the inherited
 * getModelInPackageAndWorkspace lookup, using the workspace, package and model path keys. They
 * then build a fresh validator from ModelService, bound to that model's id. The lookup runs before
 * the validator is touched, so a model that cannot be resolved in that package and workspace never
 * reaches validation.
 */
package com.jalvibex.design.rest.service.api.model.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.api.validation.ModelValidationResult;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;
import com.jalvibex.design.rest.service.api.model.ModelDetailsResponse;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Locale;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ModelValidationResource extends BaseModelResource {

    /**
     * The services are passed straight to BaseModelResource, which supplies the lookup helpers and
     * the modelService field used below.
     */
    public ModelValidationResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService, ModelService modelService) {
        super(workspaceResourceService, workspacePermissionService, modelService);
    }

    @ApiOperation(nickname = "validateModelInPackage", value = "Validate Model in Package", produces = "application/json", tags = {"Packages", "Models"})
    @ApiResponses(
            value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
            }
    )
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/validate", produces = "application/json")
    public ModelValidationResponse validateModelContentsInPackage(
            @ApiParam(name = "workspaceKey", value ="The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value ="The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value ="The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value ="The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value ="The key of the model") @PathVariable String modelKey,
            @RequestBody JsonNode modelNode) {

        // The lookup serves only to obtain the model id and to check access. The content that gets
        // validated is the request body, not the stored model.
        Model model = getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey, modelType, modelKey, false, false);

        // The validator is given the posted JsonNode, so unsaved edits can be checked. The
        // validator is bound to the model id, presumably for context such as the model's type or
        // package.
        ModelValidationResult result = modelService.createModelValidator().modelId(model.getId()).validate(modelNode);

        // Only the individual validation messages and the overall status are copied from the
        // result into the response.
        ModelValidationResponse response = new ModelValidationResponse();
        response.setValidations(result.getValidations());
        response.setValidationStatus(result.getValidationStatus());

        return response;
    }

    @ApiOperation(nickname = "getValidationTranslations", value = "Get the Validation Translations", produces = "application/json", tags = {"Packages", "Models"}, response = ModelDetailsResponse.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
            }
    )
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/validation-translations/{language}", produces = "application/json")
    public Map<String, String> getModelTranslations(
            @ApiParam(name = "workspaceKey", value ="The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value ="The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value ="The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value ="The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value ="The key of the model") @PathVariable String modelKey,
            @ApiParam(name = "lang", value="The language for the translations") @PathVariable String language) {

        // The model is resolved the same way as for validation, so the translation request gets
        // the same access checks as the validate endpoint.
        Model model = getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey, modelType, modelKey, false, false);

        // The path segment is parsed as a BCP 47 language tag. For example, "de-CH" becomes German
        // as used in Switzerland. The resulting Locale selects which translated message texts the
        // validator returns as a key-to-text map.
        return modelService.createModelValidator().modelId(model.getId()).getTranslations(Locale.forLanguageTag(language));
    }

}
