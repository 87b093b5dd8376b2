/*
 * Exposes REST endpoints for reading, editing, re-keying, deleting, duplicating and migrating a
 * single model inside a workspace, building on the workspace and model lookups inherited from
 * BaseModelResource. Each write endpoint follows the same order: a license check for the design
 * product, a rejection of palette models (except migrate), workspace and model lookup, an optional
 * interceptor callback, and finally the engine call. Responses are built by mapModel, which
 * combines ModelMapper output with details state from ModelResourceService. The only state shared
 * across requests is the injected collaborators, all set once in the constructor.
 */
package com.jalvibex.design.rest.service.api.model;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.migration.DesignMigrationService;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelRelation;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.api.runtime.ModelUpdateBuilder;
import com.jalvibex.design.rest.service.api.DesignRestApiInterceptor;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.clone.ModelDuplicateRequest;
import com.jalvibex.design.rest.service.api.util.ModelMapperUtil;
import com.jalvibex.license.FlowableProduct;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableIllegalStateException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ModelResource extends BaseModelResource {

    /**
     * Chooses between the plain and content-bearing mapping in mapModel.
     */
    protected final ModelMapper modelMapper;
    /**
     * Supplies the model details state that mapModel attaches to every response.
     */
    protected final ModelResourceService modelResourceService;
    /**
     * Consulted at the start of every mutating endpoint, before any lookup, so an unlicensed call
     * fails without touching the workspace.
     */
    protected final LicenseCheckService licenseCheckService;
    protected final DesignMigrationService migrationService;
    /**
     * May be null when no DesignRestApiInterceptor bean exists, so every use is guarded by a null
     * check.
     */
    protected final DesignRestApiInterceptor restApiInterceptor;

    public ModelResource(ModelService modelService,
            ModelMapper modelMapper,
            WorkspaceResourceService workspaceResourceService,
            WorkspacePermissionService workspacePermissionService,
            ModelResourceService modelResourceService,
            LicenseCheckService licenseCheckService,
            DesignMigrationService migrationService,
            ObjectProvider<DesignRestApiInterceptor> restApiInterceptor) {

        // The parent keeps the workspace services and modelService, which the lookup helpers and
        // the key update and delete calls below rely on.
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.modelMapper = modelMapper;
        this.modelResourceService = modelResourceService;
        this.licenseCheckService = licenseCheckService;
        this.migrationService = migrationService;
        // getIfAvailable returns null rather than failing when no interceptor bean is registered,
        // which makes the interceptor an optional extension point.
        this.restApiInterceptor = restApiInterceptor.getIfAvailable();
    }

    @ApiOperation(value = "Get Model in Workspace", tags = { "Models" }, nickname = "getModel", produces = "application/json", response = ModelDetailsResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/models/{modelType}/{modelKey}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelResponse getModel(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @ApiParam(name = "includeContent", value = "Whether to include the contents of the model") @RequestParam(defaultValue = "false") boolean includeContent) {
        // Unlike the write endpoints, this read runs no license check and accepts palette models.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // The includeContent flag is passed through to the lookup, so the content is only fetched
        // when the caller asks for it.
        Model model = getModelInWorkspace(workspace, modelType, modelKey, includeContent, true);

        // The starred flag comes from the loaded model here, while duplicateModelInWorkspace
        // reports it as false.
        return mapModel(model, workspace, includeContent, model.isStarred());
    }

    @ApiOperation(value = "Update Model Content", tags = { "Models" }, nickname = "updateModelContent", produces = "application/json", response = ModelDetailsResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.") })
    @PutMapping(value = "/workspaces/{workspaceKey}/models/{modelType}/{modelKey}/content", produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelResponse updateModelContent(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @RequestBody ModelContentUpdateRequest request) {

        // Runs before the palette check, so an unlicensed request fails even for a palette.
        licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.DESIGN });

        // Palettes have their own REST API, so the type taken from the path is rejected before any
        // lookup happens.
        if (modelType == ModelType.palette) {
            throw new FlowableIllegalArgumentException("Not allowed to update a palette within a workspace. "
                    + "Use the dedicated REST API for updating a palette");
        }

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model model = getModelInWorkspace(workspace, modelType, modelKey, false, false);

        // The interceptor sees the model as it was before the update and can throw to stop the
        // request before anything is written.
        if (restApiInterceptor != null) {
            restApiInterceptor.updateModelContent(workspace, model, request);
        }

        // Delegates to the inherited two-argument overload, which applies the request to the
        // loaded model and returns the stored result.
        Model updatedModel = updateModelContent(model, request);

        // Content is always included in this response, so the caller gets back what was just
        // saved; starred is read from the pre-update model because the update does not change it.
        return mapModel(updatedModel, workspace, true, model.isStarred());
    }

    @ApiOperation(value = "Update Model", tags = { "Models" }, nickname = "updateModel", produces = "application/json", response = ModelResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.") })
    @PutMapping(value = "/workspaces/{workspaceKey}/models/{modelType}/{modelKey}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelResponse updateModel(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @RequestBody ModelUpdateRequest request) {

        licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.DESIGN });

        if (modelType == ModelType.palette) {
            throw new FlowableIllegalArgumentException("Not allowed to update a palette within a workspace. "
                    + "Use the dedicated REST API for updating a palette");
        }

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model model = getModelInWorkspace(workspace, modelType, modelKey, false, false);

        if (restApiInterceptor != null) {
            restApiInterceptor.updateModel(workspace, model, request);
        }

        // The inherited helper turns the request into a builder; nothing is persisted until
        // update() is called on the next step.
        ModelUpdateBuilder updateBuilder = createModelUpdateBuilder(model, request);

        Model updatedModel = updateBuilder.update();

        // Unlike updateModelContent, this response leaves the content out even though the model
        // was just changed.
        return mapModel(updatedModel, workspace, false, model.isStarred());
    }

    @ApiOperation(value = "Update Model Key", tags = { "Models" }, nickname = "updateModelKey", produces = "application/json", code = 204)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.") })
    @PutMapping(value = "/workspaces/{workspaceKey}/models/{modelType}/{modelKey}/key", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateModelKey(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @RequestBody ModelUpdateKeyRequest request) {

        // The response is 204 with no body, so callers must use the new key in later requests.
        licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.DESIGN });

        if (modelType == ModelType.palette) {
            throw new FlowableIllegalArgumentException("Not allowed to update a palette within a workspace. "
                    + "Use the dedicated REST API for updating a palette");
        }

        // The new key is validated before the workspace is looked up, so a bad request fails
        // without touching storage.
        String newModelKey = request.getKey();

        // isEmpty covers both null and "", so a missing key field in the JSON body is rejected the
        // same way as an empty one.
        if (StringUtils.isEmpty(newModelKey)) {
            throw new FlowableIllegalArgumentException("key is empty");
        }

        // The comparison is exact and case-sensitive: a model at path key "orders" rejects a
        // request for "orders" but accepts "Orders".
        if (newModelKey.equals(modelKey)) {
            throw new FlowableIllegalArgumentException("key is the same as the old key");
        }

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // The model is looked up by the old key from the path; the update below goes by its id, so
        // the id stays stable across the rename.
        Model model = getModelInWorkspace(workspace, modelType, modelKey, false, false);

        if (restApiInterceptor != null) {
            restApiInterceptor.updateModelKey(workspace, model, request);
        }

        // Any clash with an existing key is left to the model service to detect.
        modelService.updateModelKey(model.getId(), newModelKey);
    }

    @ApiOperation(value = "Delete Model", tags = { "Models" }, nickname = "deleteModel", produces = "application/json", code = 204)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.") })
    @DeleteMapping(value = "/workspaces/{workspaceKey}/models/{modelType}/{modelKey}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteModel(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @RequestBody DeleteModelInWorkspaceRequest request) {

        licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.DESIGN });

        if (modelType == ModelType.palette) {
            throw new FlowableIllegalArgumentException("Not allowed to delete a palette within a workspace. "
                    + "Use the dedicated REST API for deleting a palette");
        }

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model model = getModelInWorkspace(workspace, modelType, modelKey, false, false);

        // Lists relations that involve this model; any single relation is enough to block a delete
        // that is not forced.
        List<ModelRelation> modelRelations = modelService.createModelRelationQuery()
                .modelId(model.getId())
                .list();

        // The reference check runs before the interceptor, so the interceptor is only called for
        // deletes that will go ahead. For example, with two relations and forceDelete false this
        // throws; with forceDelete true the delete continues.
        if (!modelRelations.isEmpty() && !request.isForceDelete()) {
            throw new FlowableIllegalStateException("Cannot delete model because it is referenced in other models. "
                    + "If you want to delete the model you will need to pass the force delete parameter");
        }

        if (restApiInterceptor != null) {
            restApiInterceptor.deleteModel(workspace, model, request);
        }

        // The builder is created from the request, so options such as the force flag reach the
        // engine delete as well.
        creteModelDeleteBuilder(model, request).delete();
    }

    /**
     * The 409 response documented below is expected to come from the duplicate helper when the
     * target key is taken, not from this method.
     */
    @ApiOperation(value = "Duplicate Model In Workspace", tags = { "Models" }, nickname = "duplicateModelInWorkspace", produces = "application/json")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model or doesn't have rights to duplicate it."),
            @ApiResponse(code = 409, message = "Indicates that a model with the key already exists in the workspace.") })
    @PostMapping(value = "/workspaces/{workspaceKey}/models/{modelType}/{modelKey}/duplicate", produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelResponse duplicateModelInWorkspace(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @RequestBody ModelDuplicateRequest request) {
        
        licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.DESIGN });

        if (modelType == ModelType.palette) {
            throw new FlowableIllegalArgumentException("Not allowed to duplicate a palette within a workspace. "
                    + "Use the dedicated REST API for duplicating a palette");
        }

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // The source model is loaded without content; duplicateModel gets the workspace and the
        // request and builds the copy from them.
        Model baseModel = getModelInWorkspace(workspace, modelType, modelKey, false, false);

        if (restApiInterceptor != null) {
            restApiInterceptor.duplicateModel(workspace, baseModel, request);
        }

        Model clonedModel = duplicateModel(workspace, baseModel, request);
        // The two-argument mapModel is used, so the copy is returned without content and with
        // starred set to false.
        return mapModel(clonedModel, workspace);
    }

    @ApiOperation(value = "Migrate Model In Workspace", tags = { "Models" }, nickname = "migrateModelInWorkspace", produces = "application/json", code = 204)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model or doesn't have rights to migrate it.") })
    @PostMapping(value = "/workspaces/{workspaceKey}/models/{modelType}/{modelKey}/migrate", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void migrateModelInWorkspace(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey) {
        
        // Migration has no palette check, so palettes in a workspace can be migrated through this
        // endpoint.
        licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.DESIGN });

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model model = getModelInWorkspace(workspace, modelType, modelKey, false, false);

        if (restApiInterceptor != null) {
            // The interceptor gets no request object here because migrate takes no body.
            restApiInterceptor.migrateModel(workspace, model);
        }

        // Migration is addressed by model id, so it acts on the model found under the key in the
        // path.
        migrationService.migrateModel(model.getId());
    }

    /**
     * Shorthand for responses without content where the starred flag is reported as false.
     */
    protected ModelResponse mapModel(Model model, Workspace workspace) {
        return mapModel(model, workspace, false, false);
    }

    protected ModelResponse mapModel(Model model, Workspace workspace, boolean includeContent, boolean starred) {
        // mapWithContent is chosen only when includeContent is true; otherwise the cheaper plain
        // mapping is used.
        ModelResponse response = includeContent ? modelMapper.mapWithContent(model) : modelMapper.map(model);
        // The details state depends on both the model and the workspace, so the same model can
        // report a different state in another workspace.
        response.setModelState(modelResourceService.getModelDetailsState(model, workspace));
        response.setStarred(starred);
        // Runs last, after the state and starred flag are set, and receives includeContent so it
        // can change the content part of the response in line with that flag.
        ModelMapperUtil.enhanceModelContent(response, model, includeContent);

        return response;
    }
}
