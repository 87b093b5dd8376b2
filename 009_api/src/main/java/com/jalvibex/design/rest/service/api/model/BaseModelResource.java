/*
 * Shared base for the model REST resources: it builds workspace-scoped model queries, looks up
 * packages and the models inside them, and turns update, delete and duplicate requests into engine
 * builders. Every lookup goes through createModelQuery, which reads the current user's security
 * scope, adds star info for that user and, unless the user has owner permissions on the workspace,
 * limits results to models the user or their groups can access. Package lookups come before model
 * lookups, because the package id narrows the model query. Missing packages and models end in
 * FlowableObjectNotFoundException, not null, except where a method says otherwise.
 */
package com.jalvibex.design.rest.service.api.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.Page;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelCloner;
import com.jalvibex.design.engine.api.runtime.ModelDeleteBuilder;
import com.jalvibex.design.engine.api.runtime.ModelQuery;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.api.runtime.ModelUpdateBuilder;
import com.jalvibex.design.engine.impl.runtime.ModelQueryProperty;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.clone.ModelDuplicateRequest;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.api.query.QueryProperty;
import org.flowable.common.rest.api.DataResponse;

@SuppressWarnings("rawtypes")
public abstract class BaseModelResource {

    /**
     * Maps the sort names a request may use to engine query properties; subclasses pass it to
     * pagination together with the default "lastUpdated", so any other sort name is outside this
     * table.
     */
    protected static final Map<String, QueryProperty> allowedModelSortProperties = new HashMap<>();
    static {
        allowedModelSortProperties.put("lastUpdated", ModelQueryProperty.LAST_UPDATED);
        allowedModelSortProperties.put("name", ModelQueryProperty.MODEL_NAME);
    }

    protected final WorkspaceResourceService workspaceResourceService;
    protected final WorkspacePermissionService workspacePermissionService;
    protected final ModelService modelService;

    public BaseModelResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
            ModelService modelService) {
        this.workspaceResourceService = workspaceResourceService;
        this.workspacePermissionService = workspacePermissionService;
        this.modelService = modelService;
    }

    protected Workspace getWorkspaceByKey(String workspaceKey) {
        return workspaceResourceService.getWorkspaceByKey(workspaceKey);
    }

    /**
     * True when at least one workspace lists this workspace as its shared workspace, meaning other
     * workspaces draw models from it.
     */
    protected boolean isSharedWorkspace(Workspace workspace) {
        return workspaceResourceService.createWorkspaceQuery()
                .sharedWorkspaceId(workspace.getId())
                .count() > 0;
    }

    protected Model getPackageInWorkspace(String workspaceKey, PackageType packageType, String appKey) {
        return getPackageInWorkspace(workspaceKey, packageType, appKey, true);
    }

    /**
     * Resolves the key to a workspace first, then uses the same flag for both content and tags.
     */
    protected Model getPackageInWorkspace(String workspaceKey, PackageType packageType, String appKey, boolean includeContentAndTags) {
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        return getPackageInWorkspace(workspace, packageType, appKey, includeContentAndTags);
    }

    /**
     * The query is already access-filtered, so a package the user cannot see yields the same
     * not-found error as a package that does not exist. The message capitalizes the enum name,
     * e.g. "App with key x not found in workspace w" for a type named app.
     */
    protected Model getPackageInWorkspace(Workspace workspace, PackageType packageType, String packageKey, boolean includeContentAndTags) {
        ModelQuery query = createModelQuery(workspace, includeContentAndTags, includeContentAndTags);
        Model packageModel = query.modelType(packageType.modelType())
                .key(packageKey)
                .singleResult();

        if (packageModel == null) {
            throw new FlowableObjectNotFoundException(StringUtils.capitalize(packageType.name()) + " with key " + packageKey + " not found in workspace " + workspace.getKey());
        }

        return packageModel;
    }

    protected ModelQuery createModelQuery(Workspace workspace) {
        return createModelQuery(workspace, false, false);
    }

    /**
     * The star info user comes from the same scope as the access filter, so results show the
     * caller's own stars.
     */
    protected ModelQuery createModelQuery(Workspace workspace, boolean includeContent, boolean includeTags) {
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        ModelQuery query = modelService.createModelQuery().workspaceId(workspace.getId());
        if (includeContent) {
            query.includeContent();
        }
        if (includeTags) {
            query.includeTags();
        }
        query.includeModelStarInfoFor(scope.getUserId());

        // Owners skip the user or group filter and see every model in the workspace; everyone else
        // gets only models accessible to their user id or group keys.
        if (workspacePermissionService.hasOwnerPermissions(workspace, scope)) {
            return query;
        }
        return query.accessibleByUserOrGroups(scope.getUserId(), scope.getGroupKeys());
    }

    /**
     * Copies the paging metadata unchanged and maps each entry in page order with the mapper, so
     * the data list length matches page.getData(), not the total.
     */
    protected <T, R> DataResponse<R> asDataResponse(Page<T> page, Function<T, R> mapper) {
        DataResponse<R> response = new DataResponse<>();
        response.setTotal(page.getTotal());
        response.setStart(page.getStart());
        response.setSize(page.getSize());
        response.setSort(page.getSort());
        response.setOrder(page.getOrder());
        List<R> resultData = new ArrayList<>(page.getSize());
        response.setData(resultData);
        for (T data : page.getData()) {
            resultData.add(mapper.apply(data));
        }

        return response;
    }

    protected Model getModelInPackageAndWorkspace(String workspaceKey, PackageType packageType, String packageKey, ModelType modelType, String modelKey, boolean includeContent,
            boolean includeTags) {
        return getModelAndPackageInWorkspace(workspaceKey, packageType, packageKey, modelType, modelKey, includeContent, includeTags).getLeft();
    }

    protected Pair<Model, Model> getModelAndPackageInWorkspace(String workspaceKey, PackageType packageType, String packageKey, ModelType modelType, String modelKey, boolean includeContent,
            boolean includeTags) {
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        return getModelAndPackageInWorkspace(workspace, packageType, packageKey, modelType, modelKey, includeContent, includeTags);
    }

    /**
     * The package is loaded without content or tags because it is only needed for its id and for
     * the error message; the flags apply only to the returned model (left), with the package on
     * the right.
     */
    protected Pair<Model, Model> getModelAndPackageInWorkspace(Workspace workspace, PackageType packageType, String packageKey, ModelType modelType, String modelKey, boolean includeContent,
            boolean includeTags) {
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);
        Model model = getModelInPackageAndWorkspace(packageModel, workspace, modelType, modelKey, includeContent, includeTags);

        return Pair.of(model, packageModel);
    }

    /**
     * Unlike the other lookups, a missing package is not an error here: the model is then searched
     * in the whole workspace (with shared and system models), and the returned pair holds null on
     * the right.
     */
    protected Pair<Model, Model> getModelAndPackageInWorkspaceOrSharedWorkspace(Workspace workspace, PackageType packageType, String packageKey, ModelType modelType, String modelKey) {

        ModelQuery query = createModelQuery(workspace, false, false);
        Model packageModel = query.modelType(packageType.modelType())
                .key(packageKey)
                .singleResult();

        Model model = null;
        if (packageModel == null) {
            model = getModelInWorkspace(workspace, modelType, modelKey, false, false);

        } else {
            model = getModelInPackageAndWorkspace(packageModel, workspace, modelType, modelKey, false, false);
        }

        return Pair.of(model, packageModel);
    }

    /**
     * First looks inside the package, including shared and system workspace models. If nothing
     * matches, it retries by key and type without the package filter, so a system workspace model
     * is still returned.
     */
    protected Model getModelInPackageAndWorkspace(Model packageModel, Workspace workspace, ModelType modelType, String modelKey, boolean includeContent, boolean includeTags) {
        Model model = createModelQuery(workspace, includeContent, includeTags)
                .packageModelId(packageModel.getId())
                .includeSharedWorkspaceModels()
                .includeSystemWorkspaceModels()
                .key(modelKey)
                .modelType(modelType)
                .singleResult();

        if (model == null) {
            model = createModelQuery(workspace, includeContent, includeTags)
                    .includeSystemWorkspaceModels()
                    .key(modelKey)
                    .modelType(modelType)
                    .singleResult();
            // A fallback hit whose workspace id is this workspace is a model that exists here but
            // not in the package, so it is reported as not found. Only hits from another workspace
            // (the system one) are accepted.
            if (model == null || model.getWorkspaceId().equals(workspace.getId())) {
                throw new FlowableObjectNotFoundException(
                        modelType + " model with key " + modelKey + " not found in " + packageModel.getModelType() + " " + packageModel.getKey());

            }
        }

        // Runs on both lookup paths just before the model is returned.
        modelService.changePaletteDefinitionKeyIfNeeded(model);

        return model;
    }

    protected Model getModelInWorkspace(String workspaceKey, ModelType modelType, String modelKey, boolean includeContent, boolean includeTags) {
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        return getModelInWorkspace(workspace, modelType, modelKey, includeContent, includeTags);
    }

    /**
     * Searches this workspace plus shared and system workspace models by key and type, with no
     * package filter.
     */
    protected Model getModelInWorkspace(Workspace workspace, ModelType modelType, String modelKey, boolean includeContent, boolean includeTags) {
        Model model = createModelQuery(workspace, includeContent, includeTags)
                .includeSharedWorkspaceModels()
                .includeSystemWorkspaceModels()
                .key(modelKey)
                .modelType(modelType)
                .singleResult();

        if (model == null) {
            throw new FlowableObjectNotFoundException(
                    modelType + " model with key " + modelKey + " not found in workspace " + workspace.getKey());
        }

        return model;
    }

    /**
     * Layers the type filters on top of the base request filters; the single type, the type list
     * and the excluded types are each applied only when present and non-empty, so they can
     * combine.
     */
    protected ModelQuery createModelQuery(ModelQueryRequest request, Workspace workspace) {
        ModelQuery query = createModelQuery((BaseModelQueryRequest) request, workspace);

        if (request.getModelType() != null) {
            query.modelType(request.getModelType());
        }

        Collection<ModelType> modelTypes = request.getModelTypes();
        if (modelTypes != null && !modelTypes.isEmpty()) {
            query.modelTypes(modelTypes);
        }

        Collection<ModelType> modelTypeNotIn = request.getModelTypeNotIn();
        if (modelTypeNotIn != null && !modelTypeNotIn.isEmpty()) {
            query.modelTypesNotEqualTo(modelTypeNotIn);
        }

        return query;
    }

    /**
     * Starts from the access-filtered query without content. Each filter below is skipped when its
     * value is null, empty or false, so an empty request lists every accessible model.
     */
    protected ModelQuery createModelQuery(BaseModelQueryRequest request, Workspace workspace) {
        ModelQuery query = createModelQuery(workspace);

        String searchText = request.getSearchText();
        if (StringUtils.isNotEmpty(searchText)) {
            query.searchText(searchText);
        }

        Collection<String> allTags = request.getAllTags();
        if (allTags != null && !allTags.isEmpty()) {
            query.hasAllTags(allTags);
        }

        Collection<String> tagNotIn = request.getTagNotIn();
        if (tagNotIn != null && !tagNotIn.isEmpty()) {
            query.tagNotIn(tagNotIn);
        }

        // Tags should always be included in the response
        query.includeTags();

        // Star info and the starred, locked and last-updated filters all use the caller's user id.
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        query.includeModelStarInfoFor(scope.getUserId());

        // Filters
        if (StringUtils.isNotEmpty(request.getModelSubType())) {
            query.modelSubType(request.getModelSubType());
        }

        Collection<String> modelSubTypes = request.getModelSubTypes();
        if (modelSubTypes != null && !modelSubTypes.isEmpty()) {
            query.modelSubTypes(modelSubTypes);
        }

        if (request.isOnlyStarredModels()) {
            query.starredBy(scope.getUserId());
        }

        if (request.isOnlyLockedByCurrentUser()) {
            query.lockedBy(scope.getUserId());
        }

        if (request.isLastUpdatedByMe()) {
            query.lastUpdatedBy(scope.getUserId());
        }

        // "Invalid" means a validation status of warning or error; models with any other status
        // are left out.
        if (request.isOnlyInvalid()) {
            query.validationStatuses(Set.of("warning", "error"));
        }

        // Sets the order on the request object itself, not the query, so later pagination of the
        // same request sorts descending; a request that gives either sort or order keeps its own
        // choice.
        if (request.getSort() == null && request.getOrder() == null) {
            request.setOrder("desc");
        }

        return query;
    }

    /**
     * Content is always passed to the builder, so a missing or JSON null content passes null. SVG
     * and PNG are passed only when their setters were called, which lets an omitted field stay
     * untouched while an explicit null is still sent on.
     */
    protected Model updateModelContent(Model model, ModelContentUpdateRequest request) {

        JsonNode requestContent = request.getContent();
        String newContent;
        if (requestContent != null && !requestContent.isNull()) {
            // Liquibase models are saved as String content instead of JSON content
            newContent = model.getModelType() != ModelType.liquibase ? requestContent.toString() : requestContent.asText(null);
        } else {
            newContent = null;
        }

        ModelUpdateBuilder updateBuilder = createModelUpdateBuilder(model)
                .content(newContent);

        if (request.isSvgSet()) {
            updateBuilder.svg(request.getSvg());
        }

        if (request.isPngSet()) {
            byte[] pngBytes = null;
            String pngBase64Encoded = request.getPng();
            // A PNG that is set but null passes null bytes to the builder without decoding.
            if (pngBase64Encoded != null) {
                try {
                    // Invalid base64 is rethrown as FlowableIllegalArgumentException with the
                    // cause attached.
                    pngBytes = Base64.getDecoder().decode(pngBase64Encoded);
                } catch (IllegalArgumentException e) {
                    throw new FlowableIllegalArgumentException("Cannot convert base64 string to png image", e);
                }
            }
            updateBuilder.thumbnail(pngBytes);
        }

        if (request.isNewVersion()) {
            updateBuilder.newVersion();
        }

        return updateBuilder.update();
    }

    /**
     * The caller receives the builder unexecuted. An empty name is skipped rather than sent, a
     * description is sent only when its setter ran, and tags are sent whenever non-null, so an
     * empty tag list is passed on.
     */
    protected ModelUpdateBuilder createModelUpdateBuilder(Model model, ModelUpdateRequest request) {
        ModelUpdateBuilder updateBuilder = createModelUpdateBuilder(model);

        if (StringUtils.isNotEmpty(request.getName())) {
            updateBuilder.name(request.getName());
        }

        if (request.isDescriptionSet()) {
            updateBuilder.description(request.getDescription());
        }

        if (request.getUseAsModelTemplate() != null) {
            updateBuilder.useAsModelTemplate(request.getUseAsModelTemplate());
        }

        if (request.getTags() != null) {
            updateBuilder.tags(request.getTags());
        }

        return updateBuilder;
    }

    /**
     * Builds but does not execute the delete; child models are included only when the request asks
     * for it.
     */
    protected ModelDeleteBuilder creteModelDeleteBuilder(Model model, ModelDeleteRequest request) {
        ModelDeleteBuilder deleteBuilder = modelService.createModelDeleteBuilder()
                .modelId(model.getId());

        if (request.isDeleteChildModels()) {
            deleteBuilder.deleteChildModels();
        }

        return deleteBuilder;
    }

    /**
     * Every update is attributed to the current user's id from the security scope.
     */
    protected ModelUpdateBuilder createModelUpdateBuilder(Model model) {
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        return modelService.createModelUpdateBuilder()
                .modelId(model.getId())
                .updateUserId(scope.getUserId());
    }

    /**
     * With a null workspace no target workspace id is set on the cloner. Visibility matching is
     * exact and case-sensitive: "public", "private" and "internal" are accepted, null sets none,
     * and any other value such as "Public" fails with FlowableIllegalArgumentException before
     * anything is cloned.
     */
    protected Model duplicateModel(Workspace workspace, Model baseModel, ModelDuplicateRequest request) {
        ModelCloner modelCloner = modelService.createModelCloner()
                .cloneModelId(baseModel.getId())
                .key(request.getKey())
                .name(request.getName())
                .description(request.getDescription())
                .tags(request.getTags());

        if (workspace != null) {
            modelCloner.workspaceId(workspace.getId());
        }

        String visibility = request.getVisibility();
        if ("public".equals(visibility)) {
            modelCloner.publicModel();
        } else if ("private".equals(visibility)) {
            modelCloner.privateModel();
        } else if ("internal".equals(visibility)) {
            modelCloner.internalModel();
        } else if (visibility != null) {
            throw new FlowableIllegalArgumentException("Visibility " + visibility + " is not supported");
        }

        if (request.isDuplicateReferences()) {
            modelCloner.cloneReferences();
        }

        return modelCloner.cloneModel();
    }
}
