/*
 * Serves the REST endpoints for packages under
 * /workspaces/{workspaceKey}/{packageType}s/{packageKey}. It reads, updates, re-keys, moves,
 * duplicates and deletes packages, publishes apps, and creates, edits, links, unlinks, duplicates
 * and migrates the models inside a package. Each handler that changes data follows the same order:
 * run the license check, resolve the workspace by key, load the package (and the model) through
 * inherited helpers, call the optional interceptor hook, then hand off to the model service, a
 * builder or a command. A model belongs to a package through a model relation whose parent is the
 * package, and the child flag in every response is worked out by querying those relations. When a
 * page is linked to or removed from an app package, the app's JSON is also updated through
 * modelResourceService.
 */
package com.jalvibex.design.rest.service.api.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.migration.DesignMigrationService;
import com.jalvibex.design.engine.api.runtime.AppPublishConfiguration;
import com.jalvibex.design.engine.api.runtime.AppPublisher;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelDeleteBuilder;
import com.jalvibex.design.engine.api.runtime.ModelQuery;
import com.jalvibex.design.engine.api.runtime.ModelRelation;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.api.runtime.ModelUpdateBuilder;
import com.jalvibex.design.engine.api.runtime.PackageMover;
import com.jalvibex.design.engine.impl.persistence.cache.ModelRelationSession;
import com.jalvibex.design.engine.impl.persistence.entity.ModelRelationEntity;
import com.jalvibex.design.rest.service.api.DesignRestApiInterceptor;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.clone.ModelDuplicateRequest;
import com.jalvibex.design.rest.service.api.util.ModelMapperUtil;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.rest.api.DataResponse;
import org.flowable.common.rest.api.PaginateListUtil;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Relies on helpers inherited from BaseModelResource, such as getWorkspaceByKey,
 * getPackageInWorkspace, getModelAndPackageInWorkspace, createModelQuery, duplicateModel and the
 * builder factories, together with the inherited modelService and allowedModelSortProperties.
 */
@RestController
public class PackageModelResource extends BaseModelResource {

    /**
     * Sorts publish configurations by their order value, then by name ignoring case, with null
     * names last. For example, (1,"beta"), (1,"Alpha") and (0,null) sort as (0,null), (1,"Alpha"),
     * (1,"beta"), because order is compared before name.
     */
    private static final Comparator<AppPublishConfiguration> APP_PUBLISH_CONFIGURATION_COMPARATOR = Comparator
            .comparing(AppPublishConfiguration::getOrder)
            .thenComparing(AppPublishConfiguration::getName, Comparator.nullsLast(String::compareToIgnoreCase));

    /**
     * Types that queryModelsThatCanBeIncludedInPackage leaves out of its candidate list. An
     * EnumSet gives a compact, ordered set for the not-equal-to filter.
     */
    private static final Collection<ModelType> MODEL_TYPES_NOT_TO_INCLUDE_IN_PACKAGE = EnumSet.of(ModelType.app, ModelType.plugin);

    /**
     * Turns engine models into response objects. mapWithContent also serializes the model content,
     * while map does not.
     */
    protected final ModelMapper modelMapper;
    /**
     * Works out model state, creates models inside a package, and keeps an app's page list in its
     * JSON in step with page relations.
     */
    protected final ModelResourceService modelResourceService;
    /**
     * Null when no interceptor bean exists, which is why every call to it is guarded by a null
     * check.
     */
    protected final DesignRestApiInterceptor restApiInterceptor;
    protected final LicenseCheckService licenseCheckService;
    /**
     * Supplies the command executor that runs UpdatePackageModelsCmd.
     */
    protected final DesignEngineConfiguration engineConfiguration;
    protected final DesignMigrationService migrationService;

    public PackageModelResource(ModelService modelService, ModelMapper modelMapper, WorkspaceResourceService workspaceResourceService,
            WorkspacePermissionService workspacePermissionService, ModelResourceService modelResourceService,
            ObjectProvider<DesignRestApiInterceptor> restApiInterceptor, LicenseCheckService licenseCheckService,
            DesignEngineConfiguration engineConfiguration, DesignMigrationService migrationService) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.modelMapper = modelMapper;
        this.modelResourceService = modelResourceService;
        // getIfAvailable returns null when no bean is registered, so the hook is optional and the
        // resource still works without it.
        this.restApiInterceptor = restApiInterceptor.getIfAvailable();
        this.licenseCheckService = licenseCheckService;
        this.engineConfiguration = engineConfiguration;
        this.migrationService = migrationService;
    }

    @ApiOperation(value = "Get Package", nickname = "getPackage", tags = {"Packages"}, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to package.")})
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelDetailsResponse getPackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey) {

        // Resolves the workspace first, because the package lookup is scoped to it.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // The last argument is true here, as in updatePackage, the key update and deletePackage.
        // Every other handler in this class passes false.
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, true);

        // The second argument is fixed at true here. updatePackage passes the loaded package's
        // starred flag in the same position.
        return modelMapper.mapWithContent(packageModel, true);
    }

    @ApiOperation(value = "Update Package", nickname = "updatePackage", tags = {"Packages"}, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to update the package.")})
    @PutMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelDetailsResponse updatePackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @RequestBody PackageModelUpdateRequest request) {

        // Runs before any lookup, so a request that fails the license check never reaches the
        // workspace or the package.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, true);

        // The hook receives the request before the builder is created, so later reads of the
        // request see whatever the hook leaves in it.
        if (restApiInterceptor != null) {
            restApiInterceptor.updatePackage(workspace, packageModel, request);
        }

        // The builder starts from the loaded package and the update request. Content and
        // versioning are set on it below, before update() commits.
        ModelUpdateBuilder updateBuilder = createModelUpdateBuilder(packageModel, request);

        // An omitted content field and an explicit JSON null both reach the builder as null. Any
        // other node, including an object, is serialized into a JSON string with toString.
        JsonNode newContent = request.getContent();
        if (newContent != null && !newContent.isNull()) {
            updateBuilder.content(newContent.toString());
        } else {
            updateBuilder.content(null);
        }

        // A new version is requested only when the flag is set. Otherwise the builder's default
        // versioning applies.
        if (request.isNewVersion()) {
            updateBuilder.newVersion();
        }

        Model updatedModel = updateBuilder.update();

        // The starred flag is taken from the package as it was loaded before the update, not from
        // the updated model.
        return modelMapper.mapWithContent(updatedModel, packageModel.isStarred());
    }

    @ApiOperation(value = "Update Package Key", nickname = "updatePackageKey", tags = { "Packages" }, code = 204,
        produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to update the package.") })
    @PutMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/key", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updatePackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @RequestBody ModelUpdateKeyRequest request) {

    	licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

    	Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, true);

        if (restApiInterceptor != null) {
            // Unlike updateModelKeyInPackage, this handler calls the hook before the new key is
            // validated, so the hook also sees empty or unchanged keys.
            restApiInterceptor.updatePackageKey(workspace, packageModel, request);
        }

        String newModelKey = request.getKey();
        // StringUtils.isEmpty treats both null and "" as empty, so a missing key and a blank
        // string are rejected the same way.
        if (StringUtils.isEmpty(newModelKey)) {
            throw new FlowableIllegalArgumentException("key is empty");
        }
        // The comparison is case-sensitive, so changing "order" to "Order" passes this check and
        // goes on to updateModelKey.
        if (newModelKey.equals(packageKey)) {
            throw new FlowableIllegalArgumentException("key is the same as the old key");
        }
        // The package is re-keyed by its id, so the old key is no longer needed after the lookup
        // above.
        modelService.updateModelKey(packageModel.getId(), newModelKey);
    }
    
    @ApiOperation(value = "Update Package Models", nickname = "updatePackageModels", code = 204, tags = { "Packages" }, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to update the package.") })
    @PutMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updatePackageModels(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @RequestBody PackageModelUpdateModelsRequest request) {

        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // Passes false here, unlike the package read, update and delete handlers.
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);

        if (restApiInterceptor != null) {
            restApiInterceptor.updatePackageModels(workspace, packageModel, request);
        }

        // Either list may be null or empty, but not both. For example, include=[] with remove=null
        // is rejected before any relation is touched.
        Collection<PackageModelUpdateModelsRequest.ModelInfo> modelInfoToInclude = request.getModelsToInclude();
        Collection<PackageModelUpdateModelsRequest.ModelInfo> modelInfoToRemove = request.getModelsToRemove();
        if ((modelInfoToInclude == null || modelInfoToInclude.isEmpty()) && (modelInfoToRemove == null || modelInfoToRemove.isEmpty())) {
            throw new FlowableIllegalArgumentException("At least one of modelsToInclude or modelsToRemove has to be provided");
        }

        // Runs through the engine's command executor so that the relation session and every
        // include and removal share one command context.
        engineConfiguration.getCommandExecutor().execute(new UpdatePackageModelsCmd(workspace, packageModel, modelInfoToInclude, modelInfoToRemove));
    }

    @ApiOperation(value = "Publish App", nickname = "publishApp", tags = { "Apps" }, code = 204,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the app or doesn't have rights to publish it.") })
    @PostMapping(value = "/workspaces/{workspaceKey}/apps/{appKey}/publish", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void publishApp(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "appKey", value = "The key of the app") @PathVariable String appKey,
            @RequestBody AppPublishRequest request) {

    	licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

    	Workspace workspace = getWorkspaceByKey(workspaceKey);
    	// The package type is fixed to app because this endpoint has no packageType path variable
    	// and the publish path is app-only.
    	Model appModel = getPackageInWorkspace(workspace, PackageType.app, appKey, false);
        
        if (restApiInterceptor != null) {
            restApiInterceptor.publishApp(workspace, appModel, request);
        }

        // Builds the publisher for the app's id with the deployment configuration taken from the
        // request. Optional settings are added below.
        AppPublisher appPublisher = modelService.createAppPublisher()
                .appId(appModel.getId())
                .deploymentConfiguration(request.getDeploymentConfiguration());

        // The revision description is set only together with a non-empty revision key. A
        // description sent without a key is ignored.
        if (StringUtils.isNotEmpty(request.getNewRevisionKey())) {
            appPublisher.newRevisionKey(request.getNewRevisionKey())
                .newRevisionDescription(request.getNewRevisionDescription());
        }

        // A null or empty type list leaves the publisher's own type selection unchanged. Only a
        // non-empty list narrows it.
        Collection<ModelType> modelTypes = request.getModelTypes();
        if (modelTypes != null && !modelTypes.isEmpty()) {
            appPublisher.modelTypes(modelTypes);
        }
        // Publication happens only here, after every option has been applied to the builder.
        appPublisher.publish();
    }

    @ApiOperation(value = "Move a Package to a different workspace", nickname = "movePackage",
        tags = { "Packages" }, code = 204)
@ApiResponses(value = { 
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or doesn't have rights to publish it.") })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/move", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public Void moveApp(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @RequestBody PackageMoveWorkspaceRequest request) {

    	licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

    	Workspace workspace = getWorkspaceByKey(workspaceKey);
    	Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);
        // The target workspace goes through the same key lookup as the source, so an unknown
        // target key fails before the hook runs or anything moves.
        Workspace targetWorkSpace = getWorkspaceByKey(request.getTargetWorkspaceKey());
        
        if (restApiInterceptor != null) {
            restApiInterceptor.movePackage(workspace, packageModel, request, targetWorkSpace);
        }

        // Maps the request's clash and conflict strategy strings onto the mover. An unknown string
        // throws before move() is called.
        PackageMover packageMover = createPackageMover(request, targetWorkSpace.getId(), packageModel.getId());
        packageMover.move();

        // The Void return type needs an explicit null. The NO_CONTENT status means no body is
        // sent.
        return null;
    }

    @ApiOperation(value = "Duplicate Package", nickname = "duplicatePackage", tags = { "Packages" }, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or doesn't have rights to duplicate it."),
            @ApiResponse(code = 409, message = "Indicates that a package with the key already exists in the workspace.") })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/duplicate", produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelResponse duplicatePackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @RequestBody ModelDuplicateRequest request) {

    	licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

    	Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);

        if (restApiInterceptor != null) {
            restApiInterceptor.duplicateModel(workspace, packageModel, request);
        }

        // Copies the package with the inherited duplication helper, using the options in the
        // duplicate request.
        Model clonedModel = duplicateModel(workspace, packageModel, request);

        // The child flag checks whether the copy is related to the source package as its parent.
        // Content is not included in the response.
        return mapModel(clonedModel, workspace, false, isModelChildInPackage(clonedModel, packageModel));
    }


    @ApiOperation(value = "Publish App Configuration", nickname = "publishAppConfiguration", tags = { "Apps" }, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the app or doesn't have rights to publish it.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/apps/{appKey}/publish-configurations", produces = MediaType.APPLICATION_JSON_VALUE)
    public DataResponse<AppPublishConfigurationResponse> getPublishAppConfiguration(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "appKey", value = "The key of the app") @PathVariable String appKey) {

        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // The returned model is discarded. Only the call itself matters here, for example an
        // exception when the app cannot be loaded in this workspace.
        getPackageInWorkspace(workspace, PackageType.app, appKey, false);

        // Lists every publish configuration, not only those tied to this app, because the query
        // has no app filter.
        List<AppPublishConfiguration> configurations = modelService.createAppPublishConfigurationQuery().list();
        // Sorts a copy, so the list returned by the query is never changed in place.
        configurations = new ArrayList<>(configurations);
        configurations.sort(APP_PUBLISH_CONFIGURATION_COMPARATOR);

        DataResponse<AppPublishConfigurationResponse> response = new DataResponse<>();
        // Nothing is paginated: size and total both equal the list length and start is 0. For
        // example, three configurations give size 3, total 3, start 0.
        response.setSize(configurations.size());
        response.setTotal(configurations.size());
        response.setStart(0);

        // The list is attached to the response before it is filled. Because it is the same
        // reference, the additions below are what gets returned.
        List<AppPublishConfigurationResponse> results = new ArrayList<>(configurations.size());
        response.setData(results);

        for (AppPublishConfiguration configuration : configurations) {
            AppPublishConfigurationResponse configurationResponse = new AppPublishConfigurationResponse();
            configurationResponse.setKey(configuration.getKey());
            configurationResponse.setName(configuration.getName());
            configurationResponse.setDeploymentApiUrl(configuration.getDeploymentApiUrl());
            configurationResponse.setUnDeploymentApiUrl(configuration.getUnDeploymentApiUrl());
            results.add(configurationResponse);
        }

        return response;
    }

    @ApiOperation(value = "Delete Package", nickname = "deletePackage", tags = { "Packages" },
            code = 204, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to delete the package.") })
    @DeleteMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deletePackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @RequestBody PackageDeleteRequest request) {

    	licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

    	Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, true);

        if (restApiInterceptor != null) {
            restApiInterceptor.deletePackage(workspace, packageModel, request);
        }

        // The delete builder is created from the package and the request. The undeploy options are
        // added below before delete() runs.
        ModelDeleteBuilder deleteBuilder = creteModelDeleteBuilder(packageModel, request);

        // Undeploying is allowed only for app packages. Any other package type that asks for it
        // throws here, before anything is deleted.
        if (request.isUndeployApp()) {
        	if (!packageType.matches(ModelType.app)) {
        		throw new FlowableIllegalArgumentException("Only app packages are allowed to be undeployed");
        	}
            deleteBuilder.undeployApp();
        }
        
        // An undeploy configuration is passed on only when it is non-empty, and this is checked
        // separately from the undeployApp flag.
        if (StringUtils.isNotEmpty(request.getUndeployConfiguration())) {
            deleteBuilder.undeployConfiguration(request.getUndeployConfiguration());
        }

        // The deletion, along with any undeploy step that was set, happens only here.
        deleteBuilder.delete();
    }


    @ApiOperation(value = "Query Models in Package", nickname = "queryModelsInPackage", tags = { "Packages", "Models" }, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to query models in the package.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models", produces = MediaType.APPLICATION_JSON_VALUE)
    public DataResponse<ModelResponse> queryModelsInPackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ModelAttribute PackageModelsQueryRequest request) {

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);

        // Limits the query to the package's models and always adds system workspace models. The
        // request's own filters come from the inherited createModelQuery.
        ModelQuery query = createModelQuery(request, workspace)
                .includeSystemWorkspaceModels()
                .packageModelId(packageModel.getId());

        // Shared workspace models are included unless the request opts out.
        if (!request.isExcludeSharedWorkspaceModels()) {
            query.includeSharedWorkspaceModels();
        }

        // Narrows the result to main models only when the request asks for it.
        if (request.isOnlyMainModels()) {
            query.onlyMainModels();
        }

        // Paginates with lastUpdated as the default sort and only the allowed sort properties.
        // Each page is mapped in one batch so child flags cost a single relation query.
        return PaginateListUtil.paginateList(request, query, "lastUpdated", allowedModelSortProperties,
            models -> mapModelsInPackage(models, packageModel));
    }

    /**
     * Marks each model on a page as a child when a relation with this package as parent has the
     * same type and key. One relation query covers the whole page, instead of one query per model.
     */
    protected List<ModelResponse> mapModelsInPackage(List<Model> models, Model packageModel) {
        // An empty page returns at once and skips the relation query entirely.
        if (models.isEmpty()) {
            return Collections.emptyList();
        }

        // Groups the package's child relations by type into sets of keys. For example, relations
        // (form,"f1"), (form,"f2") and (process,"p1") give {form:{f1,f2}, process:{p1}}.
        Map<ModelType, Set<String>> modelKeysByType = modelService.createModelRelationQuery()
            .parentModelId(packageModel.getId())
            .list()
            .stream()
            .collect(Collectors.groupingBy(ModelRelation::getModelType,
                Collectors.mapping(ModelRelation::getModelKey, Collectors.toSet())));

        List<ModelResponse> responses = new ArrayList<>(models.size());

        for (Model model : models) {
            ModelResponse response = modelMapper.map(model, true);
            // A match needs both type and key. A process "f1" is not a child when only form "f1"
            // is related, and a type with no relations falls back to the empty set.
            response.setChild(modelKeysByType.getOrDefault(model.getModelType(), Collections.emptySet()).contains(model.getKey()));
            responses.add(response);
        }

        return responses;
    }

    /**
     * Convenience overload that always reports the model as not starred.
     */
    protected ModelResponse mapModel(Model model, Workspace workspace, boolean includeContent, boolean child) {
        return mapModel(model, workspace, includeContent, child, false);
    }

    /**
     * Builds the response with or without content, then adds the child flag, the model state for
     * this workspace and the starred flag, which the caller must supply.
     */
    protected ModelResponse mapModel(Model model, Workspace workspace, boolean includeContent, boolean child, boolean starred) {
        ModelResponse response;
        if (includeContent) {
            response = modelMapper.mapWithContent(model);
        } else {
            response = modelMapper.map(model);
        }

        response.setChild(child);
        // The state depends on the workspace as well as the model, so the same model can report
        // different states in different workspaces.
        response.setModelState(modelResourceService.getModelDetailsState(model, workspace));
        response.setStarred(starred);

        // Runs last, after the flags are set. It receives includeContent so it can adapt to
        // whether content was mapped.
        ModelMapperUtil.enhanceModelContent(response, model, includeContent);
        
        return response;
    }

    @ApiOperation(value = "Query Model Templates in Package", nickname = "queryModelTemplatesInPackage", tags = { "Packages", "Models" },
        produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to query model templates in the package.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/model-templates", produces = MediaType.APPLICATION_JSON_VALUE)
    public DataResponse<ModelResponse> queryModelTemplatesInPackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ModelAttribute ModelQueryRequest request) {

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);

        // Template queries also take in shared templates and models from the shared and system
        // workspaces, limited to template models linked to this package.
        ModelQuery query = createModelQuery(request, workspace)
            .includeSharedModelTemplates()
            .includeSharedWorkspaceModels()
            .includeSystemWorkspaceModels()
            .onlyTemplateModels()
            .packageModelId(packageModel.getId());

        return PaginateListUtil.paginateList(request, query, "lastUpdated", allowedModelSortProperties, models -> mapModelsInPackage(models, packageModel));
    }

    @ApiOperation(value = "Get Model in Package", nickname = "getModelInPackage", tags = { "Packages", "Models" },
        produces = MediaType.APPLICATION_JSON_VALUE, response = ModelDetailsResponse.class)
    @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelResponse getModelInPackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @ApiParam(name = "includeContent", value = "Whether to include the contents of the model") @RequestParam(defaultValue = "false") boolean includeContent) {

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // The returned pair holds the model on the left and its package on the right.
        // includeContent is passed through, and the last argument is true, as in the migrate
        // handler.
        Pair<Model, Model> modelAndPackage = getModelAndPackageInWorkspace(workspace, packageType, packageKey, modelType, modelKey, includeContent, true);
        
        Model model = modelAndPackage.getLeft();
        // The starred flag comes from the loaded model, and the child flag comes from a separate
        // relation count.
        return mapModel(model, workspace, includeContent, isModelChildInPackage(model, modelAndPackage.getRight()), model.isStarred());
    }

    /**
     * Counts relations whose parent is the package and whose type and key match the model.
     * Matching by key means any version of the model with that key counts, whatever its id.
     */
    protected boolean isModelChildInPackage(Model model, Model packageModel) {
        return modelService.createModelRelationQuery()
            .parentModelId(packageModel.getId())
            .modelType(model.getModelType())
            .modelKey(model.getKey())
            .count() > 0;
    }

    @ApiOperation(value = "Create a new models in the package", nickname = "createModelInPackage", tags = { "Packages", "Models" }, produces = MediaType.APPLICATION_JSON_VALUE,
        code = 201)
    @ApiResponses(value = { 
            @ApiResponse(code = 201, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to create models in the package."),
            @ApiResponse(code = 409, message = "Indicates the a model with the key already exists in the workspace.") })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.CREATED)
    public ModelResponse createModelInPackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @RequestBody ModelCreateRequest request) {

    	licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

    	Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);

        if (restApiInterceptor != null) {
            restApiInterceptor.createModel(workspace, packageModel, request);
        }

        // The service creates the model in the context of the package and takes the content from
        // the request.
        Model model = modelResourceService.createModel(packageModel, request);

        // Content is included only when the request sent some. The child flag is passed as true
        // without querying relations.
        return mapModel(model, workspace, request.getContent() != null, true);
    }

    @ApiOperation(value = "Update Model Content in Package", nickname = "updateModelContentInPackage", tags = { "Packages", "Models" },
        produces = MediaType.APPLICATION_JSON_VALUE, response = ModelDetailsResponse.class)
    @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.") })
    @PutMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/content", produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelResponse updateModelContentInPackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @RequestBody ModelContentUpdateRequest request) {

    	licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

    	// Palettes are rejected before any workspace lookup, so no database work is done for them
    	// on this path.
    	if (modelType == ModelType.palette) {
    		throw new FlowableIllegalArgumentException("Not allowed to update a palette within " + packageType + ". Use the dedicated REST API for updating a palette");
    	}

    	Workspace workspace = getWorkspaceByKey(workspaceKey);
    	// The last argument is false here, as in the update, key, delete and duplicate handlers.
    	Pair<Model, Model> modelAndPackage = getModelAndPackageInWorkspace(workspace, packageType, packageKey, modelType, modelKey, false, false);
        
        Model model = modelAndPackage.getLeft();
        Model packageModel = modelAndPackage.getRight();

        if (restApiInterceptor != null) {
            restApiInterceptor.updateModelContent(workspace, packageModel, model, request);
        }

        // Content is written through the inherited helper. The response always includes the new
        // content, and the starred flag comes from the model as loaded before the update.
        Model updatedModel = updateModelContent(model, request);
        return mapModel(updatedModel, workspace, true, isModelChildInPackage(updatedModel, modelAndPackage.getRight()), model.isStarred());
    }

    @ApiOperation(value = "Update Model in Package", nickname = "updateModelInPackage", tags = { "Packages", "Models" },
        produces = MediaType.APPLICATION_JSON_VALUE, response = ModelResponse.class)
    @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.") })
    @PutMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelResponse updateModelInPackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @RequestBody ModelUpdateRequest request) {

    	licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

    	if (modelType == ModelType.palette) {
    		throw new FlowableIllegalArgumentException("Not allowed to update a palette within " + packageType + ". Use the dedicated REST API for updating a palette");
    	}

    	Workspace workspace = getWorkspaceByKey(workspaceKey);
    	Pair<Model, Model> modelAndPackage = getModelAndPackageInWorkspace(workspace, packageType, packageKey, modelType, modelKey, false, false);
    	
    	Model model = modelAndPackage.getLeft();
    	Model packageModel = modelAndPackage.getRight();
    	
        if (restApiInterceptor != null) {
            restApiInterceptor.updateModel(workspace, packageModel, model, request);
        }

        // Only metadata from the request is applied. Content is handled by the separate /content
        // endpoint.
        ModelUpdateBuilder updateBuilder = createModelUpdateBuilder(model, request);
        Model updatedModel = updateBuilder.update();

        return mapModel(updatedModel, workspace, false, isModelChildInPackage(updatedModel, modelAndPackage.getRight()), model.isStarred());
    }

    @ApiOperation(value = "Update Model Key in Package", nickname = "updateModelKeyInPackage", tags = { "Packages", "Models" },
        produces = MediaType.APPLICATION_JSON_VALUE, code = 204)
    @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.") })
    @PutMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/key", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateModelKeyInPackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @RequestBody ModelUpdateKeyRequest request) {

    	licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

    	// The palette check and the key validation both run before any lookup. This differs from
    	// the package key update, where validation follows the hook.
    	if (modelType == ModelType.palette) {
    		throw new FlowableIllegalArgumentException("Not allowed to update a palette within " + packageType + ". Use the dedicated REST API for updating a palette");
    	}

		String newModelKey = request.getKey();
        if (StringUtils.isEmpty(newModelKey)) {
            throw new FlowableIllegalArgumentException("key is empty");
        }
        // The comparison is case-sensitive and uses the path key, so a key differing only in case
        // is accepted.
        if (newModelKey.equals(modelKey)) {
            throw new FlowableIllegalArgumentException("key is the same as the old key");
        }

		Workspace workspace = getWorkspaceByKey(workspaceKey);
    	Pair<Model, Model> modelAndPackage = getModelAndPackageInWorkspace(workspace, packageType, packageKey, modelType, modelKey, false, false);
        
        Model model = modelAndPackage.getLeft();
        Model packageModel = modelAndPackage.getRight();

        if (restApiInterceptor != null) {
            restApiInterceptor.updateModelKey(workspace, packageModel, model, request);
        }
        
        // The model is re-keyed by its id, which leaves its relations to packages untouched by
        // this call.
        modelService.updateModelKey(model.getId(), newModelKey);
    }

    @ApiOperation(value = "Delete Model in Package", nickname = "deleteModelInPackage", tags = { "Packages", "Models" },
        produces = MediaType.APPLICATION_JSON_VALUE, code = 204)
    @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.") })
    @DeleteMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteModelInPackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @RequestBody ModelRemoveRequest request) {

    	licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

    	if (modelType == ModelType.palette) {
    		throw new FlowableIllegalArgumentException("Not allowed to delete a palette within " + packageType + " + model. Use the dedicated REST API for deleting a palette");
    	}

    	Workspace workspace = getWorkspaceByKey(workspaceKey);
    	Pair<Model, Model> modelAndPackage = getModelAndPackageInWorkspace(workspace, packageType, packageKey, modelType, modelKey, false, false);
        
        Model model = modelAndPackage.getLeft();
        Model packageModel = modelAndPackage.getRight();

        if (restApiInterceptor != null) {
            restApiInterceptor.deleteModel(workspace, packageModel, model, request);
        }

        // Force delete removes the model through the delete builder, bound to this package,
        // without checking for other users. Otherwise the request chooses between a checked delete
        // and unlinking only.
        if (request.isForceDelete()) {
            creteModelDeleteBuilder(model, request)
                    .packageId(packageModel.getId())
                    .delete();

        } else {
            // deleteModel throws when another model still references this one.
            // unlinkModelFromPackage throws when the model is not directly linked to this package.
            if (request.isDeleteModel()) {
                deleteModel(model, packageModel, request);

            } else {
                unlinkModelFromPackage(packageModel, model);
            }
        }

        // Runs after whichever branch succeeded, so a page removed from an app package is also
        // dropped from the app's JSON by its model id. If a branch throws, this step is never
        // reached.
        if (ModelType.page.equals(modelType) && PackageType.app.equals(packageType)) {
            modelResourceService.deletePageFromAppJson(packageModel, model.getId());
        }
    }

    @ApiOperation(value = "Duplicate Model In Package", nickname = "duplicateModelInPackage", tags = { "Packages", "Models" }, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package, the model or doesn't have rights to duplicate it."),
            @ApiResponse(code = 409, message = "Indicates that a model with the key already exists in the workspace.") })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/duplicate", produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelResponse duplicateModelInPackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @RequestBody ModelDuplicateRequest request) {

    	licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

    	if (modelType == ModelType.palette) {
    		throw new FlowableIllegalArgumentException("Not allowed to duplicate a palette within " + packageType + " model. Use the dedicated REST API for duplicating a palette");
    	}
    	
    	Workspace workspace = getWorkspaceByKey(workspaceKey);
    	Pair<Model, Model> modelAndPackage = getModelAndPackageInWorkspace(workspace, packageType, packageKey, modelType, modelKey, false, false);

        Model baseModel = modelAndPackage.getLeft();
        Model packageModel = modelAndPackage.getRight();

        if (restApiInterceptor != null) {
            restApiInterceptor.duplicateModel(workspace, packageModel, baseModel, request);
        }

        // The copy is made first and then linked to the package as a new child, which is why the
        // response reports child=true without a query.
        Model clonedModel = duplicateModel(workspace, baseModel, request);
        modelService.addModelRelation(packageModel.getId(), clonedModel.getId());

        return mapModel(clonedModel, workspace, false, true);
    }

    @ApiOperation(value = "Migrate Model In Package", nickname = "migrateModelInPackage", tags = { "Packages", "Models" }, produces = MediaType.APPLICATION_JSON_VALUE, code = 204)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package, the model or doesn't have rights to migrate it.") })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/migrate")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void migrateModelInPackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey) {

        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // The last argument is true here, as in getModelInPackage.
        Pair<Model, Model> modelAndPackage = getModelAndPackageInWorkspace(workspace, packageType, packageKey, modelType, modelKey, false, true);

        Model model = modelAndPackage.getLeft();
        Model packageModel = modelAndPackage.getRight();

        if (restApiInterceptor != null) {
            restApiInterceptor.migrateModel(workspace, packageModel, model);
        }

        // Migrates by model id. The package is needed only for the lookup and the hook.
        migrationService.migrateModel(model.getId());
    }

    @ApiOperation(value = "Query Models that can be included in Package", nickname = "queryIncludeModelsInPackage", tags = { "Packages", "Models" }, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to query models in the package.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/include-models", produces = MediaType.APPLICATION_JSON_VALUE)
    public DataResponse<ModelResponse> queryModelsThatCanBeIncludedInPackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ModelAttribute ModelQueryRequest request) {

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);

        // Candidates are models from this workspace and the shared workspace that are not already
        // children of this package and whose type is not app or plugin.
        ModelQuery query = createModelQuery(request, workspace)
            .includeSharedWorkspaceModels()
            .parentModelIdNotEqualTo(packageModel.getId())
            .modelTypesNotEqualTo(MODEL_TYPES_NOT_TO_INCLUDE_IN_PACKAGE);

        // These results are mapped without child flags, because by construction none of them is
        // linked to this package.
        return PaginateListUtil.paginateList(request, query, "lastUpdated", allowedModelSortProperties,
            models -> modelMapper.map(models, true));
    }

    protected void deleteModel(Model model, Model packageModel, ModelDeleteRequest request) {

        // Fetches every relation in which this model is the child, across all packages.
        List<ModelRelation> modelRelations = modelService.createModelRelationQuery().modelId(model.getId()).list();

        // A relation whose parent is not the package itself means another model references this one
        Optional<ModelRelation> relation = modelRelations.stream()
            .filter(modelRelation -> !modelRelation.getPackageModelId().equals(modelRelation.getParentModelId()))
            .findFirst();

        // Deletion goes ahead only when every relation is a direct package link. For example,
        // parent P with package P passes, while parent M with package P means model M uses it, and
        // the delete is refused.
        if (relation.isEmpty()) {
            creteModelDeleteBuilder(model, request)
                    .packageId(packageModel.getId())
                    .delete();

        } else {
            throw new FlowableIllegalArgumentException("The model " + model.getKey() + " is used by other models");
        }
    }

    protected void unlinkModelFromPackage(Model packageModel, Model model) {
        // Only a direct relation from this package counts. A model reached through another model
        // in the package cannot be unlinked here.
        long count = modelService.createModelRelationQuery()
            .modelId(model.getId())
            .parentModelId(packageModel.getId())
            .count();

        if (count > 0) {
            // Removes the single relation by package id and model id. The model itself stays in
            // the workspace.
            modelService.removeModelRelation(packageModel.getId(), model.getId());

        } else {
            throw new FlowableIllegalArgumentException("The model " + model.getKey() + " is not directly linked with the " + packageModel.getModelType() + " " + packageModel.getKey());
        }
    }
    
    /**
     * Inner (non-static) class, so it can use the resource's createModelQuery and
     * modelResourceService. It applies every include first and every removal second within one
     * command context.
     */
    protected class UpdatePackageModelsCmd implements Command<Void> {

        protected final Workspace workspace;
        protected final Model packageModel;
        protected final Collection<PackageModelUpdateModelsRequest.ModelInfo> modelInfoToInclude;
        protected final Collection<PackageModelUpdateModelsRequest.ModelInfo> modelInfoToRemove;

        public UpdatePackageModelsCmd(Workspace workspace, Model packageModel, Collection<PackageModelUpdateModelsRequest.ModelInfo> modelInfoToInclude,
                Collection<PackageModelUpdateModelsRequest.ModelInfo> modelInfoToRemove) {
            this.workspace = workspace;
            this.packageModel = packageModel;
            this.modelInfoToInclude = modelInfoToInclude;
            this.modelInfoToRemove = modelInfoToRemove;
        }

        @Override
        public Void execute(CommandContext commandContext) {
            // Gets the relation session bound to this command context, so every read and write
            // below goes through it.
            ModelRelationSession relationSession = commandContext.getSession(ModelRelationSession.class);
            
            // Indexes the package's current direct children by (type, key). Collectors.toMap
            // throws IllegalStateException if two relations share the same type and key.
            Collection<ModelRelationEntity> modelRelations = relationSession.findChildModelRelations(packageModel.getId());
            Map<Pair<ModelType, String>, ModelRelationEntity> modelRelationsByTypeAndKey = modelRelations.stream()
                    .collect(Collectors.toMap(rel -> Pair.of(rel.getModelType(), rel.getModelKey()), Function.identity()));
            
            if (modelInfoToInclude != null && !modelInfoToInclude.isEmpty()) {
                for (PackageModelUpdateModelsRequest.ModelInfo modelInfo : modelInfoToInclude) {
                    ModelType modelType = modelInfo.getType();
                    String modelKey = modelInfo.getKey();
                    // Palettes can never be linked to a package through this command.
                    if (modelType == ModelType.palette) {
                        throw new FlowableIllegalArgumentException("Not allowed to include palette model " + modelKey + " in the " + packageModel.getModelType());
                    }

                    // Checked against the index built before this loop. A model already linked
                    // directly is rejected, with no attempt to update its relation.
                    if (modelRelationsByTypeAndKey.containsKey(Pair.of(modelType, modelKey))) {
                        throw new FlowableIllegalArgumentException(modelType + " model " + modelKey + " is already directly included in the " + packageModel.getModelType());
                    }

                    // Looks the model up by key and type in this workspace and the shared
                    // workspace. singleResult expects at most one match.
                    Model model = createModelQuery(workspace)
                            .includeSharedWorkspaceModels()
                            .key(modelKey)
                            .modelType(modelType)
                            .singleResult();
                    if (model == null) {
                        throw new FlowableObjectNotFoundException(modelType + " model with key " + modelKey + " not found in workspace " + packageModel.getWorkspaceKey());
                    }
                    
                    // The relation is created from the loaded model, so the model found by key is
                    // the one that gets linked.
                    relationSession.createRelation(packageModel, model);
                    // Only a page added to an app package updates the app's JSON. Pages in other
                    // package types get the relation alone.
                    if (ModelType.page.equals(modelType) && ModelType.app.equals(packageModel.getModelType())) {
                        modelResourceService.addPageToAppJson(packageModel, model);
                    }
                }
            }

            if (modelInfoToRemove != null && !modelInfoToRemove.isEmpty()) {
                for (PackageModelUpdateModelsRequest.ModelInfo modelInfo : modelInfoToRemove) {
                    ModelType modelType = modelInfo.getType();
                    String modelKey = modelInfo.getKey();
                    // Removals also use the index built before the includes, so a model added
                    // earlier in the same request is not found here and the command throws.
                    ModelRelationEntity relation = modelRelationsByTypeAndKey.get(Pair.of(modelType, modelKey));
                    if (relation == null) {
                        throw new FlowableIllegalArgumentException("Cannot remove " + modelType + " model " + modelKey + 
                                " from the " + packageModel.getModelType() + " because it is not directly included into it");
                    }

                    // Removes the existing relation entity itself, not a copy rebuilt from the
                    // type and key.
                    relationSession.removeRelation(relation);

                    if (ModelType.page.equals(modelType) && ModelType.app.equals(packageModel.getModelType())) {
                        // Uses the model id stored on the removed relation, because the request
                        // gives only the type and key.
                        modelResourceService.deletePageFromAppJson(packageModel, relation.getModelId());
                    }
                }
            }

            return null;
        }
    }
    
    /**
     * Configures the mover for the target workspace and package. A null strategy leaves the
     * mover's default, and an unknown one throws.
     */
    protected PackageMover createPackageMover(PackageMoveWorkspaceRequest request, String targetWorkspaceId, String packageModelId) {

        PackageMover modelImporter = modelService.createPackageMover().targetWorkspaceId(targetWorkspaceId).packageModelId(packageModelId);

        if (request.getClashStrategy() != null) {
            // Strategy names must match exactly and are case-sensitive. For example,
            // "overwriteOnClash" selects overwrite, while "OverwriteOnClash" reaches the error
            // branch.
            if ("overwriteOnClash".equals(request.getClashStrategy())) {
                modelImporter.overwriteOnClash();

            } else if ("renewKeyOnClash".equals(request.getClashStrategy())) {
                modelImporter.renewKeyOnClash();

            } else {
                throw new FlowableIllegalArgumentException("Invalid clash strategy: " + request.getClashStrategy());
            }
        }

        if (request.getConflictStrategy() != null) {
            // The clash and conflict strategies are independent, so a request may set either one,
            // both or neither.
            if ("copyConflictedModels".equals(request.getConflictStrategy())) {
                modelImporter.copyConflictedModels();

            } else if ("copyConflictedSharedWorkspaceModels".equals(request.getConflictStrategy())) {
                // The value "copyConflictedSharedWorkspaceModels" maps to copyFromSharedWorkspace
                // on the mover.
                modelImporter.copyFromSharedWorkspace();

            } else {
                throw new FlowableIllegalArgumentException("Invalid handle conflicted strategy: " + request.getConflictStrategy());
            }
        }

        return modelImporter;
    }

}
