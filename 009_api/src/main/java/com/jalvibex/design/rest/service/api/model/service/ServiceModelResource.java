/*
 * REST controller with two GET endpoints that find the data object model a service model points
 * to, within a package of a workspace. Both go through getDataObjectModelForServiceModel. It loads
 * the service model, requires its content type to be database or rest, reads the referenceKey
 * field and loads the data object model by that key. The first endpoint maps the data object to a
 * ModelResponse and adds whether a model relation ties it to the package. The second passes the
 * data object to DataObjectModelResourceService to compute its fields.
 */
package com.jalvibex.design.rest.service.api.model.service;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;
import com.jalvibex.design.rest.service.api.model.ModelMapper;
import com.jalvibex.design.rest.service.api.model.ModelResponse;
import com.jalvibex.design.rest.service.api.model.dataobject.DataObjectFieldInfoResponse;
import com.jalvibex.design.rest.service.api.model.dataobject.DataObjectModelResourceService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ServiceModelResource extends BaseModelResource {

    /**
     * Field of the service model's JSON content that holds the key of the linked data object
     * model.
     */
    private static final String SERVICE_MODEL_DATA_OBJECT_REFERENCE_KEY = "referenceKey";
    
    protected final ModelMapper modelMapper;
    protected final DataObjectModelResourceService dataObjectModelResourceService;

    public ServiceModelResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
        ModelService modelService, ModelMapper modelMapper, DataObjectModelResourceService dataObjectModelResourceService) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.modelMapper = modelMapper;
        this.dataObjectModelResourceService = dataObjectModelResourceService;
    }

    @ApiOperation(nickname = "getDataObjectModelForServiceModelInPackage", value = "Get a data object model to a service definition", tags = {"Packages", "Service Models" })
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Indicates the data object model has been returned."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."), 
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the service model in the package.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/service/{modelKey}/dataObject", produces = "application/json")
    public ServiceDataObjectResponse getDataObjectModelForServiceModel(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
        @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
        @ApiParam(name = "includeContent", value = "Whether to include the contents of the model") @RequestParam(defaultValue = "false") boolean includeContent) {

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);
        Model dataObjectModel = getDataObjectModelForServiceModel(workspace, packageModel, modelKey, includeContent);
        // includeContent chooses which mapper method runs, so the JSON body has the model content
        // only when the caller asked for it.
        ModelResponse dataObjectModelResponse = includeContent ? modelMapper.mapWithContent(dataObjectModel, true) : modelMapper.map(dataObjectModel, true);
        
        ServiceDataObjectResponse response = new ServiceDataObjectResponse();
        response.setDataObject(dataObjectModelResponse);
        
        // The data object was found through the workspace, not the package, so membership is
        // checked separately. Any relation count above zero, e.g. 1, marks it as a member; a data
        // object with no relation gives false, not an error.
        boolean dataObjectModelLinkedInPackage = modelService.createModelRelationQuery()
                .packageModelId(packageModel.getId())
                .modelId(dataObjectModel.getId())
                .count() > 0;

        response.setDataObjectMemberOfPackage(dataObjectModelLinkedInPackage);
        
        return response;
    }

    protected Model getDataObjectModelForServiceModel(Workspace workspace,
        Model packageModel, String serviceModelKey, boolean includeContent) {
        Model serviceModel = getModelInPackageAndWorkspace(packageModel, workspace, ModelType.service, serviceModelKey, true, false);
        
        // The cast expects object content; a JSON null or missing content arrives as null and is
        // rejected just below.
        ObjectNode serviceModelContent = (ObjectNode) serviceModel.getModelJsonNode();

        if (serviceModelContent == null) {
            throw new FlowableIllegalArgumentException("Cannot get a data object from an unknown service model type");
        }
        
        // asText(null) gives null for a missing field, and equalsIgnoreCase(null) is false, so a
        // missing type is rejected. "Database" and "REST" pass because case is ignored.
        String type = serviceModelContent.path("type").asText(null);
        
        if (!"database".equalsIgnoreCase(type) && !"rest".equalsIgnoreCase(type)) {
            throw new FlowableIllegalArgumentException("Cannot get a data object for a non database or rest service model");
        }
        
        String referenceKey = serviceModelContent.path(SERVICE_MODEL_DATA_OBJECT_REFERENCE_KEY).asText(null);
        // A missing or empty referenceKey means the service has no linked data object, so there is
        // nothing to look up.
        if (StringUtils.isEmpty(referenceKey)) {
            throw new FlowableIllegalArgumentException("Service model " + serviceModelKey + " is not linked to a data object model");
        }
        
        // The data object is looked up by key in the workspace rather than the package. This is
        // why the membership check in the first endpoint is needed.
        return getModelInWorkspace(workspace, ModelType.dataObject, referenceKey, includeContent, true);
    }

    @ApiOperation(nickname = "getServiceModelDataObjectFields", value = "Gets an info object with field definitions of a data object, potentially taking derived fields from a linked data dictionary type into account.", tags = { "Packages", "Service Models" })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "The data object field info response containing the array of effective fields for the data object."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."), 
        @ApiResponse(code = 404, message = "Indicates the workspace, the package, the data object model or the referenced data dictionary model was not found."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the service model in the package.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/service/{modelKey}/dataObject/fields", produces = "application/json")
    public DataObjectFieldInfoResponse getDataObjectFieldsForServiceModel(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
        @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
        @ApiParam(name = "includeRelatedData", value = "Whether the related data should be returned, e.g. the related data objects", defaultValue = "true") @RequestParam(defaultValue = "false") boolean includeRelatedData) {

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);
        // Passes true for includeContent, so the data object always comes with its content before
        // it is handed to the field service, whatever the caller sent.
        Model dataObjectModel = getDataObjectModelForServiceModel(workspace, packageModel, modelKey, true);
        
        // The workspace and package go along with the data object, so field resolution runs in the
        // same context the data object was found in.
        return dataObjectModelResourceService.getDataObjectFields(workspace, packageModel, dataObjectModel, includeRelatedData);
    }
}
