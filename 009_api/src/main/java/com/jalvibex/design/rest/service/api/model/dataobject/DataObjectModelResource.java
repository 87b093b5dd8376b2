/*
 * REST controller that links a data object model to a service definition model, unlinks it, and
 * reads the data object's effective fields. Link and unlink maintain a two-way reference: the data
 * object content holds the service model key under "referencedServiceDefinitionModelKey", and the
 * service model content holds the data object key under "referenceKey". Both mutations validate
 * the request and the stored models, call the optional interceptor, and then inside one command
 * executor call rewrite the service model before updating the data object through the inherited
 * updateModelContent. Field lookup is delegated entirely to DataObjectModelResourceService.
 */
package com.jalvibex.design.rest.service.api.model.dataobject;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.api.runtime.ModelUpdateBuilder;
import com.jalvibex.design.rest.service.api.DesignRestApiInterceptor;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;
import com.jalvibex.design.rest.service.api.model.ModelContentUpdateRequest;
import com.jalvibex.design.rest.service.api.model.ModelMapper;
import com.jalvibex.design.rest.service.api.model.ModelResponse;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableIllegalStateException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DataObjectModelResource extends BaseModelResource {

    /**
     * Content property of the data object that names the linked service model.
     */
    private static final String DATA_OBJECT_MODEL_SERVICE_REFERENCE_KEY = "referencedServiceDefinitionModelKey";
    /**
     * Content property of the service model that names the data object linked to it.
     */
    private static final String SERVICE_MODEL_DATA_OBJECT_REFERENCE_KEY = "referenceKey";

    protected final DesignEngineConfiguration engineConfiguration;
    protected final ModelMapper modelMapper;
    protected final DataObjectModelResourceService dataObjectModelResourceService;
    protected final DesignRestApiInterceptor restApiInterceptor;

    public DataObjectModelResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService, ModelService modelService,
            DesignEngineConfiguration engineConfiguration, ModelMapper modelMapper, DataObjectModelResourceService dataObjectModelResourceService,
            ObjectProvider<DesignRestApiInterceptor> restApiInterceptor) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.engineConfiguration = engineConfiguration;
        this.modelMapper = modelMapper;
        this.dataObjectModelResourceService = dataObjectModelResourceService;
        // Null when no interceptor bean exists. Both mutation endpoints check for null before
        // calling it.
        this.restApiInterceptor = restApiInterceptor.getIfAvailable();
    }

    @ApiOperation(nickname = "linkWithServiceModel", value = "Link a data object model to a service definition", tags = {"Packages", "Data Object Models"})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the link to the service model was created and the data object was saved."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the data object in the package.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/dataObject/{modelKey}/service", produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelResponse linkDataObjectModelToServiceModel(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @RequestBody ModelContentUpdateRequest request) {

        JsonNode dataObjectContent = request.getContent();
        if (dataObjectContent == null) {
            throw new FlowableIllegalArgumentException("Data object model content has to be provided");
        }

        // path(...).asText(null) returns null for a missing property, so both a missing key and an
        // empty key are rejected by the isEmpty check.
        String serviceModelKey = dataObjectContent.path(DATA_OBJECT_MODEL_SERVICE_REFERENCE_KEY).asText(null);
        if (StringUtils.isEmpty(serviceModelKey)) {
            throw new FlowableIllegalArgumentException("content." + DATA_OBJECT_MODEL_SERVICE_REFERENCE_KEY + " is empty");
        }

        Workspace workspace = getWorkspaceByKey(workspaceKey);

        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);

        // The service model is looked up in the whole workspace rather than in the package, so a
        // service model outside this package can be linked.
        Model serviceModel = getModelInWorkspace(workspace, ModelType.service, serviceModelKey, true, false);
        // The cast assumes the content root is a JSON object. Content that is absent is refused,
        // because its type cannot be read.
        ObjectNode serviceModelContent = (ObjectNode) serviceModel.getModelJsonNode();
        if (serviceModelContent == null) {
            throw new FlowableForbiddenException("Cannot link to an unknown service model type");
        }

        String type = serviceModelContent.path("type").asText(null);
        // The type is compared case-insensitively. For example, "REST" or "Database" is accepted,
        // while "soap" or a missing type is rejected as forbidden.
        if (!"database".equalsIgnoreCase(type) && !"rest".equalsIgnoreCase(type)) {
            throw new FlowableForbiddenException("Only allowed to link to a database or rest service model");
        }

        String referenceKey = serviceModelContent.path(SERVICE_MODEL_DATA_OBJECT_REFERENCE_KEY).asText(null);
        // A service model can carry only one data object reference. Any non-empty existing
        // reference is refused, including one that already points to this same data object.
        if (StringUtils.isNotEmpty(referenceKey)) {
            throw new FlowableForbiddenException("Service model " + serviceModelKey + " is already linked to " + referenceKey);
        }

        // The data object is resolved only after every service-model check has passed.
        Model dataObjectModel = getModelInPackageAndWorkspace(packageModel, workspace, ModelType.dataObject, modelKey, false, false);

        // Runs before any model is written, receiving the request that is about to be saved.
        if (restApiInterceptor != null) {
            restApiInterceptor.updateModelContent(workspace, packageModel, dataObjectModel, request);
        }

        // Order inside the command: the service model is written first, then the data object. The
        // request's newVersion flag applies to both writes.
        Model updatedDataObjectModel = engineConfiguration.getCommandExecutor().execute(commandContext -> {
            // Need to first update the service model reference
            serviceModelContent.put(SERVICE_MODEL_DATA_OBJECT_REFERENCE_KEY, dataObjectModel.getKey());

            ModelUpdateBuilder serviceUpdateBuilder = modelService.createModelUpdateBuilder()
                    .modelId(serviceModel.getId())
                    .content(serviceModelContent.toString())
                    .updateUserId(DesignSecurityUtils.getCurrentUserSecurityScope().getUserId());

            if (request.isNewVersion()) {
                serviceUpdateBuilder.newVersion();
            }
            serviceUpdateBuilder.update();

            // Then update the data object model
            return updateModelContent(dataObjectModel, request);
        });

        // Returns the data object as saved, not the service model.
        return modelMapper.mapWithContent(updatedDataObjectModel);
    }

    @ApiOperation(nickname = "unlinkServiceModel", value = "Unlink a data object model from its service definition", tags = {"Packages", "Data Object Models"})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the unlink from the service model was done."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the data object in the package.")
    })
    @DeleteMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/dataObject/{modelKey}/service", produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelResponse unlinkDataObjectModelToServiceModel(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @RequestBody ModelContentUpdateRequest request) {

        JsonNode requestDataObjectContent = request.getContent();
        if (requestDataObjectContent == null) {
            throw new FlowableIllegalArgumentException("Data object model content has to be provided");
        }

        // The data object content from the request is saved as-is, so it must already be without
        // the reference. A non-empty key is rejected.
        String requestServiceDefinitionKey = requestDataObjectContent.path(DATA_OBJECT_MODEL_SERVICE_REFERENCE_KEY).asText(null);
        if (StringUtils.isNotEmpty(requestServiceDefinitionKey)) {
            throw new FlowableIllegalArgumentException("content." + DATA_OBJECT_MODEL_SERVICE_REFERENCE_KEY + " must not be provided");
        }

        Workspace workspace = getWorkspaceByKey(workspaceKey);

        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);

        // The stored content, not the request, determines which service model this data object is
        // currently linked to.
        Model dataObjectModel = getModelInPackageAndWorkspace(packageModel, workspace, ModelType.dataObject, modelKey, true, false);
        JsonNode dataObjectModelContent = dataObjectModel.getModelJsonNode();
        if (dataObjectModelContent == null) {
            throw new FlowableIllegalStateException("Data object model " + modelKey + " is not linked to a service definition");
        }
        String serviceDefinitionKey = dataObjectModelContent.path(DATA_OBJECT_MODEL_SERVICE_REFERENCE_KEY).asText(null);
        if (StringUtils.isEmpty(serviceDefinitionKey)) {
            throw new FlowableIllegalStateException("Data object model " + modelKey + " is not linked to a service definition");
        }

        // As with linking, this runs before any write, including the early returns below.
        if (restApiInterceptor != null) {
            restApiInterceptor.updateModelContent(workspace, packageModel, dataObjectModel, request);
        }

        Model serviceModel;
        // A service model that cannot be found is not an error. The data object is still saved
        // with the request content, which drops its reference.
        try {
            serviceModel = getModelInWorkspace(workspace, ModelType.service, serviceDefinitionKey, true, false);
        } catch (FlowableObjectNotFoundException ex) {
            return modelMapper.mapWithContent(updateModelContent(dataObjectModel, request));
        }

        ObjectNode serviceModelContent = (ObjectNode) serviceModel.getModelJsonNode();
        if (serviceModelContent == null) {
            // Without service content there is no back-reference to clear, so only the data object
            // is updated.
            return modelMapper.mapWithContent(updateModelContent(dataObjectModel, request));
        }

        String referenceKey = serviceModelContent.path(SERVICE_MODEL_DATA_OBJECT_REFERENCE_KEY).asText(null);
        if (StringUtils.isEmpty(referenceKey)) {
            // The service model is already not linked to anything
            return modelMapper.mapWithContent(updateModelContent(dataObjectModel, request));
        }

        // Example: if the service model references "orderObject" while this data object is
        // "customerObject", the service model keeps its link and only this data object is updated.
        if (!referenceKey.equals(dataObjectModel.getKey())) {
            // The service model is linked to a different data object model, no need to do anything
            return modelMapper.mapWithContent(updateModelContent(dataObjectModel, request));
        }

        // Same order as linking: the back-reference is removed from the service model first, then
        // the data object is saved, with newVersion applied to both.
        Model updatedDataObjectModel = engineConfiguration.getCommandExecutor().execute(commandContext -> {
            // First remove the reference in the service model
            serviceModelContent.remove(SERVICE_MODEL_DATA_OBJECT_REFERENCE_KEY);

            ModelUpdateBuilder serviceUpdateBuilder = modelService.createModelUpdateBuilder()
                    .modelId(serviceModel.getId())
                    .content(serviceModelContent.toString())
                    .updateUserId(DesignSecurityUtils.getCurrentUserSecurityScope().getUserId());

            if (request.isNewVersion()) {
                serviceUpdateBuilder.newVersion();
            }
            serviceUpdateBuilder.update();

            // Then update the data object model
            return updateModelContent(dataObjectModel, request);

        });

        return modelMapper.mapWithContent(updatedDataObjectModel);
    }

    @ApiOperation(nickname = "getDataObjectFields", value = "Gets an info object with field definitions of a data object, potentially taking derived fields from a linked data dictionary type into account.",
            tags = {"Packages", "Data Object Models"})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "The data object field info response containing the array of effective fields for the data object."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 404, message = "Indicates the workspace, the package, the data object model or the referenced data dictionary model was not found."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the data object in the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/dataObject/{modelKey}/fields", produces = MediaType.APPLICATION_JSON_VALUE)
    public DataObjectFieldInfoResponse getDataObjectFields(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @ApiParam(name = "includeRelatedData", value = "Whether the related data should be returned, e.g. the related data objects", defaultValue = "false")
            @RequestParam(defaultValue = "false") boolean includeRelatedData
    ) {

        // Workspace, package and data object are resolved in that order. A missing one fails
        // before the service is called.
        Workspace workspace = getWorkspaceByKey(workspaceKey);

        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);

        Model dataObjectModel = getModelInPackageAndWorkspace(packageModel, workspace, ModelType.dataObject, modelKey, true, false);

        // Whether related data objects are filled in is decided entirely by the service
        // implementation, based on includeRelatedData.
        return dataObjectModelResourceService.getDataObjectFields(workspace, packageModel, dataObjectModel, includeRelatedData);
    }

}
