/*
 * Serves REST endpoints that list a model's parent or child relations, summarize its parent
 * relations, and refresh the relations of a package. Each endpoint first resolves the workspace,
 * then the package and/or model through the base class, before it touches the model service or the
 * engine. Listing runs one relation query and then batch-loads the models each relation
 * references. It looks first in the request's workspace and then in the other workspaces the
 * relations name, and maps each relation through the mapper. RelationType decides which side of a
 * relation is filtered on and which side is returned. Summaries come from a command run on the
 * engine's command executor.
 */
package com.jalvibex.design.rest.service.api.model;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelRelation;
import com.jalvibex.design.engine.api.runtime.ModelRelationQuery;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.DesignRestApiInterceptor;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.relation.ComputeModelParentRelationSummaryCmd;
import com.jalvibex.design.rest.service.api.model.relation.ModelParentRelationSummary;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ModelRelationResource extends BaseModelResource {

    protected final ModelRelationMapper modelRelationMapper;
    protected final DesignEngineConfiguration engineConfiguration;
    /**
     * May be null, because the constructor stores ObjectProvider.getIfAvailable; any use must
     * check for null first, as the refresh endpoint does.
     */
    protected final DesignRestApiInterceptor restApiInterceptor;

    public ModelRelationResource(ModelRelationMapper modelRelationMapper, WorkspaceResourceService workspaceResourceService,
            WorkspacePermissionService workspacePermissionService, ModelService modelService, DesignEngineConfiguration engineConfiguration,
            ObjectProvider<DesignRestApiInterceptor> restApiInterceptor) {

        super(workspaceResourceService, workspacePermissionService, modelService);
        this.modelRelationMapper = modelRelationMapper;
        this.engineConfiguration = engineConfiguration;
        this.restApiInterceptor = restApiInterceptor.getIfAvailable();
    }

    @ApiOperation(value = "Get Model Relations In Package", nickname = "getModelRelationsInPackage", produces = "application/json",
            tags = { "Packages", "Models" })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/{relationType}-relations")
    public List<ModelRelationInfoResponse> getModelRelationsInPackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @ApiParam(name = "relationType", value = "The type of the relations", allowableValues = "child,parent") @PathVariable String relationType) {

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // The package is resolved here but not used afterwards. The relation query below filters
        // only by the model id, so the list is not narrowed to this package.
        Pair<Model, Model> modelAndPackageInWorkspace = getModelAndPackageInWorkspace(workspace, packageType, packageKey, modelType, modelKey, false, false);
        Model model = modelAndPackageInWorkspace.getLeft();

        // The path value is converted by toRelationType; only "child" and "parent" are accepted,
        // and anything else throws FlowableIllegalArgumentException.
        return getModelRelations(workspace, model, relationType);
    }

    @ApiOperation(value = "Get Model Relations Summary In Package", nickname = "getModelRelationsSummaryInPackage", produces = "application/json",
            tags = { "Packages", "Models" })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/parent-relations-summary")
    public ModelParentRelationSummary getModelParentRelationsSummaryInPackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey) {

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Pair<Model, Model> modelAndPackageInWorkspace = getModelAndPackageInWorkspace(workspace, packageType, packageKey, modelType, modelKey, false, false);
        Model model = modelAndPackageInWorkspace.getLeft();
        Model packageModel = modelAndPackageInWorkspace.getRight();

        // Both ids are passed, so the summary is scoped to the package; the workspace variant
        // passes null instead.
        return engineConfiguration.getCommandExecutor().execute(new ComputeModelParentRelationSummaryCmd(model.getId(), packageModel.getId()));
    }

    @ApiOperation(value = "Refresh Model Relations In Package", nickname = "refreshModelRelationsInPackage", produces = "application/json",
            tags = { "Packages", "Models" })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/refresh-relations")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void getModelRelationsInPackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey
    ) {
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);

        // The interceptor, when configured, sees the workspace and package before the relations
        // are recomputed.
        if (restApiInterceptor != null) {
            restApiInterceptor.refreshPackageRelations(workspace, packageModel);
        }

        // Recomputes relations for the whole package, addressed by its model id rather than its
        // key.
        modelService.refreshPackageModelRelations(packageModel.getId());
    }

    @ApiOperation(value = "Get Model Relations In Workspace", nickname = "getModelRelationsInWorkspace", produces = "application/json",
            tags = { "Models" })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/models/{modelType}/{modelKey}/{relationType}-relations")
    public List<ModelRelationInfoResponse> getModelRelationsInWorkspace(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @ApiParam(name = "relationType", value = "The type of the relations", allowableValues = "child,parent") @PathVariable String relationType) {

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model model = getModelInWorkspace(workspace, modelType, modelKey, false, false);

        return getModelRelations(workspace, model, relationType);
    }

    @ApiOperation(value = "Get Model Relations Summary In Workspace", nickname = "getModelRelationsSummaryInWorkspace", produces = "application/json",
            tags = { "Models" })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/models/{modelType}/{modelKey}/parent-relations-summary")
    public ModelParentRelationSummary getModelParentRelationsSummaryInWorkspace(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey
    ) {
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model model = getModelInWorkspace(workspace, modelType, modelKey, false, false);

        // A null package id asks for the summary without a package scope.
        return engineConfiguration.getCommandExecutor().execute(new ComputeModelParentRelationSummaryCmd(model.getId(), null));
    }

    protected List<ModelRelationInfoResponse> getModelRelations(Workspace workspace, Model model, String relationType) {
        return getModelRelations(workspace, model, toRelationType(relationType));
    }

    /**
     * Works in three phases: query the relations, resolve every referenced package and related
     * model into caches with as few queries as possible, then build one response per relation that
     * can still be resolved.
     */
    protected List<ModelRelationInfoResponse> getModelRelations(Workspace workspace, Model model, RelationType relationType) {
        ModelRelationQuery query = modelService.createModelRelationQuery();
        // CHILD filters on parentModelId and PARENT on modelId; see the enum.
        relationType.populateQuery(query, model.getId());

        List<ModelRelation> modelRelations = query.list();
        // Returning early avoids model and workspace queries with empty id sets.
        if (modelRelations.isEmpty()) {
            return Collections.emptyList();
        }

        // Sets remove duplicates, since many relations can share a package, related model or
        // workspace.
        Collection<String> modelIdsToFetch = new HashSet<>();
        Collection<String> workspaceIdsToFetch = new HashSet<>();
        for (ModelRelation modelRelation : modelRelations) {
            modelIdsToFetch.add(modelRelation.getPackageModelId());
            modelIdsToFetch.add(relationType.getModelId(modelRelation));
            workspaceIdsToFetch.add(modelRelation.getWorkspaceId());
        }

        // Only models visible through this workspace's model query land here; ids it does not find
        // are simply absent and may be found in the loop below.
        Map<String, Model> modelsCache = createModelQuery(workspace).ids(modelIdsToFetch).list().stream()
                .collect(Collectors.toMap(BaseModel::getId, Function.identity()));

        Map<String, Workspace> workspaceCache = new HashMap<>();
        // The request's workspace is cached directly and removed from the set, so it is never
        // queried again.
        workspaceCache.put(workspace.getId(), workspace);
        workspaceIdsToFetch.remove(workspace.getId());

        if (!workspaceIdsToFetch.isEmpty()) {
            // Narrows the set to ids the first query did not find. If none remain, no workspace
            // query runs at all.
            modelIdsToFetch.removeAll(modelsCache.keySet());

            if (!modelIdsToFetch.isEmpty()) {
                // Models not found in this workspace are looked up in the other workspaces of the relations
                List<Workspace> additionalWorkspaces = workspaceResourceService.createWorkspaceQuery(false).idIn(workspaceIdsToFetch).list();
                if (!additionalWorkspaces.isEmpty()) {

                    for (Workspace additionalWorkspace : additionalWorkspaces) {
                        workspaceCache.put(additionalWorkspace.getId(), additionalWorkspace);

                        // Each later workspace is queried only for ids still missing, because
                        // found ids are removed from the set just below.
                        List<Model> modelsInAdditionalWorkspace = createModelQuery(additionalWorkspace).ids(modelIdsToFetch).list();
                        for (Model modelInAdditionalWorkspace : modelsInAdditionalWorkspace) {
                            modelsCache.put(modelInAdditionalWorkspace.getId(), modelInAdditionalWorkspace);
                            modelIdsToFetch.remove(modelInAdditionalWorkspace.getId());
                        }

                        // Stops querying workspaces once every id has been found; workspaces after
                        // this point are not put in workspaceCache.
                        if (modelIdsToFetch.isEmpty()) {
                            break;
                        }
                    }
                }
            }
        }

        // Example for PARENT: r1 has package K, parent P1 and workspace W (the request's); r2 has
        // package "none", parent P2 and workspace W2. The ids to fetch are {K, P1, none, P2}. W
        // returns K and P1, leaving {none, P2}, and W2 returns P2. r1 then maps with K, P1 and K's
        // workspace. r2 maps with a null package, P2 and P2's workspace.
        List<ModelRelationInfoResponse> response = new ArrayList<>(modelRelations.size());
        for (ModelRelation modelRelation : modelRelations) {
            Model packageModel = modelsCache.get(modelRelation.getPackageModelId());
            // A relation whose package could not be loaded is dropped. The literal id "none" is
            // the exception: that relation is kept with a null package.
            if (packageModel == null && !"none".equals(modelRelation.getPackageModelId())) {
                continue;
            }

            Model relationModel = modelsCache.get(relationType.getModelId(modelRelation));
            Workspace relationWorkspace;
            // The workspace comes from the package when there is one, otherwise from the related
            // model; a workspace not placed in workspaceCache yields null.
            if (packageModel != null) {
                relationWorkspace = workspaceCache.get(packageModel.getWorkspaceId());
            } else if (relationModel != null) {
                relationWorkspace = workspaceCache.get(relationModel.getWorkspaceId());
            } else {
                relationWorkspace = null;
            }

            ModelRelationInfoResponse infoResponse = modelRelationMapper.map(packageModel, relationModel, relationWorkspace);
            // The mapper may return null, and such relations are left out of the response.
            if (infoResponse != null) {
                response.add(infoResponse);
            }
        }

        return response;
    }

    /**
     * Each constant pairs the query filter that puts the given model on one side of a relation
     * with the getter that reads the id on the other side.
     */
    public enum RelationType {
        /**
         * Relations whose parent is the given model; the returned side is the child modelId.
         */
        CHILD(ModelRelation::getModelId, ModelRelationQuery::parentModelId),
        /**
         * Relations where the given model is the child; the returned side is the parentModelId.
         */
        PARENT(ModelRelation::getParentModelId, ModelRelationQuery::modelId);

        final Function<ModelRelation, String> modelIdProvider;
        final BiConsumer<ModelRelationQuery, String> queryPopulator;

        RelationType(Function<ModelRelation, String> modelIdProvider, BiConsumer<ModelRelationQuery, String> queryPopulator) {
            this.modelIdProvider = modelIdProvider;
            this.queryPopulator = queryPopulator;
        }

        String getModelId(ModelRelation relation) {
            return modelIdProvider.apply(relation);
        }

        void populateQuery(ModelRelationQuery query, String modelId) {
            queryPopulator.accept(query, modelId);
        }
    }

    /**
     * The match is exact and case-sensitive: "Child", null or any other value reaches the throw.
     */
    protected RelationType toRelationType(String value) {
        if ("child".equals(value)) {
            return RelationType.CHILD;
        }

        if ("parent".equals(value)) {
            return RelationType.PARENT;
        }

        throw new FlowableIllegalArgumentException("relationType " + value + " is not supported");
    }
}
