/*
 * Handles single model versions over REST: reading one version of a package or model with its
 * content, restoring a model from one of its versions, and deleting all history of a model. The
 * read endpoints resolve the live model through the BaseModelResource lookups. findModelVersion
 * then loads the matching history row with its content and maps it through mapWithContent. The
 * write endpoints first run the license check, resolve the workspace and the model (and the
 * package, where the path has one), and let the optional DesignRestApiInterceptor act. Only then
 * do they change data through ModelService or ModelHistoryService. The interceptor is looked up
 * once at construction and may be absent, so every call to it is guarded.
 */
package com.jalvibex.design.rest.service.api.model.history;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.history.ModelHistory;
import com.jalvibex.design.engine.api.history.ModelHistoryService;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.DesignRestApiInterceptor;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.apache.commons.lang3.tuple.Pair;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ModelHistoryResource extends BaseModelResource {
    
    /**
     * Used for lookups and for bulk deletion of history rows; live model updates go through the
     * inherited modelService instead.
     */
    protected final ModelHistoryService modelHistoryService;
    protected final ModelHistoryMapper modelHistoryMapper;
    /**
     * Turns the tags JSON stored on a history row back into tags when a version is restored.
     */
    protected final ModelHistoryTagMapper modelHistoryTagMapper;
    protected final LicenseCheckService licenseCheckService;
    protected final DesignRestApiInterceptor restApiInterceptor;
    
    public ModelHistoryResource(WorkspaceResourceService workspaceResourceService,
            WorkspacePermissionService workspacePermissionService,
            ModelService modelService, ModelHistoryService modelHistoryService,
            ModelHistoryMapper modelHistoryMapper, ModelHistoryTagMapper modelHistoryTagMapper,
            LicenseCheckService licenseCheckService, ObjectProvider<DesignRestApiInterceptor> restApiInterceptor) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.modelHistoryService = modelHistoryService;
        this.modelHistoryMapper = modelHistoryMapper;
        this.modelHistoryTagMapper = modelHistoryTagMapper;
        this.licenseCheckService = licenseCheckService;
        // getIfAvailable returns null when no DesignRestApiInterceptor bean exists, so this field
        // may stay null for the resource's lifetime. Each use below checks for null first.
        this.restApiInterceptor = restApiInterceptor.getIfAvailable();
    }
    
    @ApiOperation(nickname = "getPackageVersion", value = "Get Package Version", produces = "application/json", tags = { "Packages" })
    @ApiResponses({
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to package.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/versions/{version}", produces = "application/json")
    public ModelHistoryDetailsResponse getPackageVersion(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "version", value = "The version of the package") @PathVariable int version) {
        
        // Package versions are looked up by the package model's own id, so this returns a history
        // row of the package itself, not of one of its models.
        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);
        return findModelVersion(packageModel, version);
    }
    
    @ApiOperation(nickname = "getModelVersion", value = "Get Model Version", 
            produces = "application/json", tags = { "Packages", "Models" })
    @ApiResponses({
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/versions/{version}", produces = "application/json")
    public ModelHistoryDetailsResponse getModelVersion(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @ApiParam(name = "version", value = "The version of the model") @PathVariable int version) {
        
        // Only the resolved model's id and key go on to findModelVersion. The package is used just
        // to find the model.
        Model model = getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey, modelType, modelKey, false, false);
        return findModelVersion(model, version);
    }
    
    @ApiOperation(nickname = "executeActionForModelVersion", value = "Execute a specific action for the Model Version", 
            produces = "application/json", tags = { "Packages", "Models" }, code = 204)
    @ApiResponses({
            @ApiResponse(code = 204, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.") })
    @PostMapping("/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/versions/{version}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void executeActionForModelVersion(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @ApiParam(name = "version", value = "The version of the model") @PathVariable int version,
            @RequestBody ModelHistoryActionRequest request) {
        
        // The license check runs before any lookup, so whatever it does on failure happens before
        // data is read or changed. The GET endpoints in this class do not call it.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);
        
        // The Workspace object is kept for the interceptor call; the model lookup below is given
        // the key.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        
        // Left is the model and right is its package; both are passed to the interceptor.
        Pair<Model, Model> modelAndPackage = getModelAndPackageInWorkspace(workspaceKey, packageType, packageKey, modelType, modelKey, false, false);
        Model model = modelAndPackage.getLeft();
        Model packageModel = modelAndPackage.getRight();
        // The version is loaded with its content before the action is checked. A missing version
        // therefore fails as not found even when the action itself is invalid.
        ModelHistory modelHistory = findModelHistory(model, version);
        
        ModelHistoryActionRequest.Action action = request.getAction();
        // Only useAsNewVersion is accepted. Any other action, including a null one, falls to the
        // else branch; a null action yields a message starting "Invalid action null on model
        // history for".
        if (action == ModelHistoryActionRequest.Action.useAsNewVersion) {
            // The interceptor runs before the update. If it throws, useAsNewVersion is never
            // reached and the live model is left unchanged.
            if (restApiInterceptor != null) {
                restApiInterceptor.revertModelToVersion(workspace, packageModel, model, modelHistory, request);
            }
            useAsNewVersion(modelHistory);
        } else {
            throw new FlowableIllegalArgumentException("Invalid action " + action + " on model history for " 
                    + modelType + " " + modelKey + " in " + packageType + " " + packageKey + " in workspace " + workspaceKey);
        }
    }
    
    @ApiOperation(nickname = "deleteAllHistoryModelsForModelInPackage", value = "Delete all the historic versions for a model in a package", 
            produces = "application/json", tags = { "Packages", "Models" }, code = 204)
    @ApiResponses({
            @ApiResponse(code = 204, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.") })
    @DeleteMapping("/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/versions")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteAllHistoryModelsForModelInPackage(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey) {
        
        // Checked first, as in the POST handler, before any lookup or deletion.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);
        
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        
        // This is given the Workspace object resolved above rather than the key.
        Pair<Model, Model> modelAndPackage = getModelAndPackageInWorkspace(workspace, packageType, packageKey, modelType, modelKey, false, false);
        Model model = modelAndPackage.getLeft();
        Model packageModel = modelAndPackage.getRight();
        
        // The interceptor is notified before deletion with the workspace, package and model, so it
        // still sees the history that is about to be removed. An exception here stops the
        // deletion.
        if (restApiInterceptor != null) {
            restApiInterceptor.deleteHistoryModelsForModel(workspace, packageModel, model);
        }
        // Removes every history row for the model's id. No delete call here is given the live
        // model itself.
        modelHistoryService.deleteAllHistoryModelsByModelId(model.getId());
    }
    
    @ApiOperation(nickname = "deleteAllHistoryModelsForModelInWorkspace", value = "Delete all the historic versions for a model in a workspace", 
            produces = "application/json", tags = { "Models" }, code = 204)
    @ApiResponses({
            @ApiResponse(code = 204, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the workspace or the model in the workspace.") })
    @DeleteMapping("/workspaces/{workspaceKey}/models/{modelType}/{modelKey}/versions")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteAllHistoryModelsForModelInWorkspace(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey) {
        
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);
        
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // The model is looked up directly in the workspace with no package. The interceptor
        // therefore gets the two-argument form without a package.
        Model model = getModelInWorkspace(workspace, modelType, modelKey, false, false);
        
        if (restApiInterceptor != null) {
            restApiInterceptor.deleteHistoryModelsForModel(workspace, model);
        }
        // Same bulk deletion by model id as the package-scoped endpoint; it runs only after the
        // interceptor returns.
        modelHistoryService.deleteAllHistoryModelsByModelId(model.getId());
    }
    
    /**
     * Restores a snapshot by writing its name, description, SVG, editor JSON and tags onto the
     * live model whose id the history row holds, calling newVersion() before update(). The current
     * request user's id from the security scope is recorded as the updater. The SVG and editor
     * JSON must be loaded on the row, which findModelHistory ensures through includeContent. Tags
     * are stored as JSON on the row, so they go through toTags first, the same conversion the
     * response mapper uses.
     */
    protected void useAsNewVersion(ModelHistory modelHistory) {
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        modelService.createModelUpdateBuilder()
            .modelId(modelHistory.getModelId())
            .updateUserId(scope.getUserId())
            .name(modelHistory.getName())
            .description(modelHistory.getDescription())
            .svg(modelHistory.getModelSvg())
            .content(modelHistory.getModelEditorJson())
            .tags(modelHistoryTagMapper.toTags(modelHistory.getTagsJson()))
            .newVersion()
            .update();
    }
    
    /**
     * Looks up one history row by model id and version, with content loaded because both callers
     * need it: mapWithContent for the response, and useAsNewVersion for the SVG and editor JSON. A
     * miss throws FlowableObjectNotFoundException. For example, version 7 of a model with key
     * "invoice" gives "Version 7 not found for <type> model with key invoice".
     */
    protected ModelHistory findModelHistory(Model model, int version) {
        ModelHistory modelHistory = modelHistoryService.createModelHistoryQuery()
                .modelId(model.getId())
                .version(version)
                .includeContent()
                .singleResult();
        
        if (modelHistory == null) {
            throw new FlowableObjectNotFoundException("Version " + version + " not found for " + model.getModelType() + " model with key " + model.getKey());
        }
        return modelHistory;
    }
    
    /**
     * Shared by both GET endpoints. The not-found case is raised inside findModelHistory, so
     * mapWithContent is never given null here.
     */
    protected ModelHistoryDetailsResponse findModelVersion(Model model, int version) {
        ModelHistory modelHistory = findModelHistory(model, version);
        return modelHistoryMapper.mapWithContent(modelHistory);
    }
}
