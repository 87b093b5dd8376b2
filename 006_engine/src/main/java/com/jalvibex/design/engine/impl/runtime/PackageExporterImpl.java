/*
 * Exports a design package model, the models it contains, and any plugin and custom component
 * resources those models use, into one ModelExportResult. Callers configure the exporter fluently,
 * either with a package id or with package key, package type, workspace key and tenant id
 * together, and then call export. Export runs ExportModelsCmd through the CommandExecutor, so all
 * lookups share one CommandContext. The command resolves the package model and queries its models.
 * It hands the package and then each model to the ScopedModelExporter registered for its
 * ModelType, collecting everything in one ExportContextImpl. Plugin and custom component resources
 * tied to the collected models are then added as assets, each group followed by a JSON metadata
 * asset serialized from the nested static classes.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.customcomponent.CustomComponent;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.plugin.Plugin;
import com.jalvibex.design.engine.api.runtime.AppExporter;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelExportResult;
import com.jalvibex.design.engine.api.runtime.ModelQuery;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.api.runtime.PackageExporter;
import com.jalvibex.design.engine.impl.customcomponent.CustomComponentSession;
import com.jalvibex.design.engine.impl.export.ExportContextImpl;
import com.jalvibex.design.engine.impl.export.RuntimeExportModelContext;
import com.jalvibex.design.engine.impl.export.ScopedModelExporter;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentResourceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PluginResourceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.plugin.PluginSession;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableIllegalStateException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

/**
 * The setters only record state and validate it against fields already set; nothing is looked up
 * until export runs, which reads whatever the fields hold at that moment.
 */
public class PackageExporterImpl implements AppExporter {

    /**
     * Executes the export command; it is set once in the constructor and reused by every export
     * call.
     */
    protected final CommandExecutor commandExecutor;
    /**
     * When non-empty, findPackageModel uses this alone and never reads packageKey, packageType,
     * workspaceKey or tenantId.
     */
    protected String packageId;
    protected String packageKey;
    /**
     * Only its modelType() is used, as the type filter of the key-based lookup in
     * findPackageModel.
     */
    protected PackageType packageType;
    protected String workspaceKey; // Can be used together with packageKey to fetch the model, instead of the packageId
    /**
     * Needed with workspaceKey on the key path, because the workspace is found by tenant id and
     * workspace key together.
     */
    protected String tenantId;
    /**
     * When true, the model query filters on parentModelId of the package; otherwise it filters on
     * packageModelId.
     */
    protected boolean excludeChildReferences;
    /**
     * Null means the query has no type filter; the setter rejects null and empty input, so once
     * set it holds at least one type.
     */
    protected Collection<ModelType> modelTypes;
    /**
     * Inverted into includePackageDocuments for the package model's context only; the per-model
     * contexts are built without it.
     */
    protected boolean excludePackageDocuments;

    /**
     * Passed with userTenantId into ExportContextImpl; neither is validated here, so both may stay
     * null.
     */
    protected String userId;
    protected String userTenantId;

    public PackageExporterImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    /**
     * Fails on an empty id, and fails if any key-path field was set first. The key-path setters
     * check only packageId in turn, so the exclusion holds in either call order, except that
     * tenantId(null) leaves nothing for this check to see.
     */
    @Override
    public PackageExporter packageId(String packageId) {
        if (StringUtils.isEmpty(packageId)) {
            throw new FlowableIllegalArgumentException("packageId is empty");
        }

        if (StringUtils.isNotEmpty(packageKey)) {
            throw new FlowableIllegalStateException("packageId and packageKey cannot be provided in the same time");
        }

        if (StringUtils.isNotEmpty(workspaceKey)) {
            throw new FlowableIllegalStateException("packageId and workspaceKey cannot be provided in the same time");
        }

        if (StringUtils.isNotEmpty(tenantId)) {
            throw new FlowableIllegalStateException("packageId and tenantId cannot be provided in the same time");
        }

        if (packageType != null) {
            throw new FlowableIllegalStateException("packageId and packageType cannot be provided in the same time");
        }

        this.packageId = packageId;
        return this;
    }

    /**
     * Alias of packageId with the same checks; it stores the value in packageId and returns the
     * concrete type for chaining.
     */
    @Override
    @Deprecated
    public PackageExporterImpl appId(String appId) {
        if (StringUtils.isEmpty(appId)) {
            throw new FlowableIllegalArgumentException("appId is empty");
        }

        if (StringUtils.isNotEmpty(packageKey)) {
            throw new FlowableIllegalStateException("appId and appKey cannot be provided in the same time");
        }

        if (StringUtils.isNotEmpty(workspaceKey)) {
            throw new FlowableIllegalStateException("appId and workspaceKey cannot be provided in the same time");
        }

        if (StringUtils.isNotEmpty(tenantId)) {
            throw new FlowableIllegalStateException("appId and tenantId cannot be provided in the same time");
        }

        if (packageType != null) {
            throw new FlowableIllegalStateException("appId and packageType cannot be provided in the same time");
        }

        this.packageId = appId;
        return this;
    }

    /**
     * Fails only when packageId is already set; the other key-path fields may be set before or
     * after it.
     */
    public PackageExporter packageKey(String packageKey) {
        if (StringUtils.isEmpty(packageKey)) {
            throw new FlowableIllegalArgumentException("packageKey is empty");
        }

        if (StringUtils.isNotEmpty(packageId)) {
            throw new FlowableIllegalStateException("packageKey and packageId cannot be provided in the same time");
        }

        this.packageKey = packageKey;
        return this;
    }

    /**
     * A null type is rejected here, so on the key path packageType can only be missing if it was
     * never set.
     */
    public PackageExporter packageType(PackageType packageType) {
        if (packageType == null) {
            throw new FlowableIllegalArgumentException("packageType is null");
        }

        if (StringUtils.isNotEmpty(packageId)) {
            throw new FlowableIllegalStateException("packageType and packageId cannot be provided in the same time");
        }

        this.packageType = packageType;
        return this;
    }

    /**
     * Alias that sets packageKey and also fixes packageType to PackageType.app, replacing any type
     * set earlier; a later packageType call can still replace it in turn.
     */
    @Override
    @Deprecated
    public PackageExporterImpl appKey(String appKey) {
        if (StringUtils.isEmpty(appKey)) {
            throw new FlowableIllegalArgumentException("appKey is empty");
        }

        if (StringUtils.isNotEmpty(packageId)) {
            throw new FlowableIllegalStateException("appKey and appId cannot be provided in the same time");
        }

        this.packageKey = appKey;
        this.packageType = PackageType.app;
        return this;
    }

    /**
     * Has the same empty and packageId checks as packageKey; the key is resolved only at export,
     * inside findPackageModel.
     */
    @Override
    public PackageExporterImpl workspaceKey(String workspaceKey) {
        if (StringUtils.isEmpty(workspaceKey)) {
            throw new FlowableIllegalArgumentException("workspaceKey is empty");
        }

        if (StringUtils.isNotEmpty(packageId)) {
            throw new FlowableIllegalStateException("workspaceKey and packageId cannot be provided in the same time");
        }

        this.workspaceKey = workspaceKey;
        return this;
    }

    /**
     * Unlike the other key-path setters it accepts null or empty, which just clears the field; a
     * missing tenant is reported only later by findPackageModel.
     */
    @Override
    public PackageExporterImpl tenantId(String tenantId) {
        if (StringUtils.isNotEmpty(packageId)) {
            throw new FlowableIllegalStateException("tenantId and packageId cannot be provided in the same time");
        }

        this.tenantId = tenantId;
        return this;
    }

    @Override
    public PackageExporterImpl userId(String userId) {
        this.userId = userId;
        return this;
    }

    @Override
    public PackageExporterImpl userTenantId(String userTenantId) {
        this.userTenantId = userTenantId;
        return this;
    }

    /**
     * One-way switch; no call on the same instance turns it back off.
     */
    @Override
    public PackageExporterImpl excludeChildReferences() {
        this.excludeChildReferences = true;
        return this;
    }

    @Override
    public PackageExporterImpl excludePackageDocuments() {
        this.excludePackageDocuments = true;
        return this;
    }

    /**
     * The caller's collection is kept as given and read only when export runs, so changes made to
     * it before then still reach the query.
     */
    @Override
    public PackageExporterImpl modelTypes(Collection<ModelType> modelTypes) {
        if (modelTypes == null || modelTypes.isEmpty()) {
            throw new FlowableIllegalArgumentException("modelTypes is empty");
        }

        this.modelTypes = modelTypes;
        return this;
    }

    /**
     * Each call builds a fresh ExportModelsCmd that reads the builder fields at execution time;
     * the result is the ExportContextImpl that command filled.
     */
    @Override
    public ModelExportResult export() {
        return commandExecutor.execute(new ExportModelsCmd());
    }

    /**
     * Inner, non-static class so that execute can read the outer builder's fields and helper
     * methods directly.
     */
    public class ExportModelsCmd implements Command<ModelExportResult> {

        @Override
        public ModelExportResult execute(CommandContext commandContext) {
            DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);

            ModelService modelService = engineConfiguration.getModelService();

            // Throws before any query runs when the configuration does not identify an existing
            // package model.
            Model packageModel = findPackageModel(engineConfiguration);

            // The query also returns models from shared workspaces through
            // includeSharedWorkspaceModels, which is why the loop below handles models whose
            // workspace key differs from the package's.
            ModelQuery modelQuery = modelService.createModelQuery()
                    .workspaceId(packageModel.getWorkspaceId())
                    .includeTags()
                    .includeSharedWorkspaceModels()
                    .includeContent();

            if (excludeChildReferences) {
                modelQuery.parentModelId(packageModel.getId());
            } else {
                modelQuery.packageModelId(packageModel.getId());
            }

            // The type filter applies only to the queried models; the package model itself is
            // exported whatever its type.
            if (modelTypes != null) {
                modelQuery.modelTypes(modelTypes);
            }

            List<Model> models = modelQuery.list();

            // Sized for the package id plus one id per model, e.g. 3 models give capacity 4. The
            // list later decides which plugin resources, and on the tenant-wide path which custom
            // component resources, are exported.
            List<String> modelIds = new ArrayList<>(models.size() + 1);
            Map<ModelType, ScopedModelExporter> exporters = engineConfiguration.getScopedModelExporters();
            // One context is shared by every exporter call and by both resource steps; all assets
            // land here and it is returned as the result.
            ExportContextImpl context = new ExportContextImpl(packageModel, packageModel.getWorkspaceKey(), models, userId, userTenantId);

            boolean includePackageDocuments = !excludePackageDocuments;
            RuntimeExportModelContext modelContext = new RuntimeExportModelContext(packageModel, includePackageDocuments);
            // The package model is exported first, through the exporter registered for its own
            // type, before any child model.
            exporters.get(packageModel.getModelType()).exportModelAssets(modelContext, context);
            modelIds.add(packageModel.getId());

            boolean appReferenceMapInitialized = false;
            Map<String, AppModel> appReferenceMap = new HashMap<>();
            for (Model model : models) {
                JsonNode modelJson = model.getModelJsonNode();
                if (modelJson != null) {
                    JsonNode properties = modelJson.get("properties");
                    // Only object nodes return a child from get(String), so once an id field is
                    // found the cast to ObjectNode cannot fail; a model with a null key or no id
                    // field keeps its properties untouched.
                    if (properties != null) {
                        // The model key is taken as the canonical id in the model export
                        if (model.getKey() != null && properties.get("id") != null && !model.getKey().equals(properties.get("id").toString())) {
                            ((ObjectNode) properties).put("id", model.getKey());
                        }
                    }
                }

                // Each model gets a fresh context without the package-documents flag; app key and
                // name are set on it below only for models from another workspace.
                modelContext = new RuntimeExportModelContext(model);

                // a model may have different app key than the exported package if it belongs to another workspace,
                // so setting correct app key for the model
                if (!packageModel.getWorkspaceKey().equals(model.getWorkspaceKey())) {
                    // The map is built at most once per export, from the app models of the
                    // workspace of the first foreign model met, and reused for every later foreign
                    // model. Each child of each app there is mapped to that app. containsKey keeps
                    // the first app found, so a child listed under apps A and then B keeps A's key
                    // and name.
                    if (!appReferenceMapInitialized) {
                        List<Model> sharedWorkspaceAppModels = modelService.createModelQuery().workspaceId(model.getWorkspaceId()).modelType(ModelType.app).list();
                        for (Model appModel : sharedWorkspaceAppModels) {
                            List<Model> childModels = modelService.createModelQuery().workspaceId(model.getWorkspaceId()).packageModelId(appModel.getId()).list();
                            for (Model childModel : childModels) {
                                if (!appReferenceMap.containsKey(childModel.getId())) {
                                    appReferenceMap.put(childModel.getId(), new AppModel(appModel.getId(), appModel.getKey(), appModel.getName()));
                                }
                            }
                        }

                        appReferenceMapInitialized = true;
                    }

                    // A foreign model absent from the map gets no app key or name set here.
                    if (appReferenceMap.containsKey(model.getId())) {
                        AppModel appModel = appReferenceMap.get(model.getId());
                        modelContext.setAppKey(appModel.getKey());
                        modelContext.setAppName(appModel.getName());
                    }
                }

                // The exporter is looked up by each model's own type, so every type the query
                // returns needs a registered ScopedModelExporter.
                exporters.get(model.getModelType()).exportModelAssets(modelContext, context);
                modelIds.add(model.getId());
            }

            // Both resource steps run after the loop so that modelIds is complete when they filter
            // on it.
            exportPluginResources(packageModel, modelIds, context, commandContext);
            exportCustomComponentResources(packageModel, modelIds, context, commandContext);

            return context;
        }

    }

    /**
     * Gathers the plugins of the package's workspace and fetches their resources tied to any
     * exported model id. Each resource's bytes are added under its own name, and the plugin is
     * recorded with the reference that used it. The metadata asset is named after the package key,
     * e.g. key orders gives orders.plugin-metadata. It is written only when at least one resource
     * was found.
     */
    protected void exportPluginResources(Model packageModel, List<String> modelIds, ScopedModelExporter.Context context, CommandContext commandContext) {
        Collection<Plugin> pluginsForWorkspace = commandContext.getSession(PluginSession.class).getPluginsForWorkspace(packageModel.getWorkspaceId());
        if (pluginsForWorkspace.isEmpty()) {
            return;
        }

        // Collectors.toMap throws IllegalStateException if two plugins share an id; every resource
        // fetched below was queried by these ids, so its plugin is always in the map.
        Map<String, Plugin> pluginsById = pluginsForWorkspace.stream().collect(Collectors.toMap(Plugin::getId, Function.identity()));
        PluginMetadata pluginMetadata = new PluginMetadata();
        Collection<PluginResourceEntity> pluginResources = CommandContextUtil.getPluginResourceEntityManager(commandContext)
                .findPluginResourcesByPluginIdsAndRelatedModelIds(pluginsById.keySet(), modelIds);
        if (pluginResources.isEmpty()) {
            return;
        }

        for (PluginResourceEntity pluginResource : pluginResources) {
            context.addAsset(pluginResource.getName(), pluginResource.getBytes());

            UsedPlugin usedPlugin = pluginMetadata.getOrComputeUsedPlugin(pluginsById.get(pluginResource.getPluginId()));
            usedPlugin.addUsedResource(new UsedModel(pluginResource.getReference(), pluginResource.getReferenceType()));
        }

        try {
            // The mapper serializes through the getters, so plugins appear sorted by plugin key
            // and each plugin's used models sorted by reference key.
            byte[] pluginMetadataBytes = commandContext.getObjectMapper().writeValueAsBytes(pluginMetadata);
            context.addAsset(packageModel.getKey() + ".plugin-metadata", pluginMetadataBytes);
        } catch (JsonProcessingException e) {
            throw new FlowableException("Failed to generate plugin metadata", e);
        }
    }

    /**
     * Chooses between two paths. If the package JSON names a non-empty customComponentProject that
     * exists in the package's tenant, only that project is exported and the method returns.
     * Otherwise, including when the named project is not found, every project and component of the
     * tenant is grouped by project id and passed to the tenant-wide overload.
     */
    protected void exportCustomComponentResources(Model packageModel, List<String> modelIds, ScopedModelExporter.Context context, CommandContext commandContext) {
        CustomComponentSession customComponentSession = commandContext.getSession(CustomComponentSession.class);
        JsonNode packageNode = packageModel.getModelJsonNode();
        if (packageNode != null && packageNode.hasNonNull("customComponentProject")) {
            // if the package has a provided custom component project key -> then only export this project
            // not all custom component projects
            String customComponentProjectKey = packageNode.get("customComponentProject").asText();
            if (StringUtils.isNotEmpty(customComponentProjectKey)) {
                CustomComponentProject project = customComponentSession.getCustomComponentProjectForKeyAndTenant(customComponentProjectKey, packageModel.getTenantId());
                if (project != null) {
                    Collection<CustomComponent> customComponents = customComponentSession.getCustomComponentsForProjectIdAndTenant(project.getId(), packageModel.getTenantId());
                    exportCustomComponentMetaData(customComponents, project, packageModel, context, commandContext);
                    return;
                }
            }
        }

        // Either collection being empty ends the method without adding any asset or metadata.
        Collection<CustomComponentProject> customComponentProjectsForTenant = customComponentSession.getCustomComponentProjectsForTenant(packageModel.getTenantId());
        if (customComponentProjectsForTenant.isEmpty()) {
            return;
        }
        Collection<CustomComponent> customComponentsForTenant = customComponentSession.getCustomComponentsForTenant(packageModel.getTenantId());
        if (customComponentsForTenant.isEmpty()) {
            return;
        }

        Map<String, CustomComponentProject> customComponentProjectMap = new HashMap<>();
        for (CustomComponentProject customComponentProject : customComponentProjectsForTenant) {
            customComponentProjectMap.put(customComponentProject.getId(), customComponentProject);
        }

        Map<String, List<CustomComponent>> customComponentsByProjectId = new HashMap<>();
        // Distinct installed bundle hashes of the components' projects in first-seen order;
        // components of P1 and P2 at hash h1 and of P3 at h2 give [h1, h2].
        List<String> bundleHashList = new ArrayList<>();
        for (CustomComponent customComponent : customComponentsForTenant) {
            CustomComponentProject customComponentProject = customComponentProjectMap.get(customComponent.getProjectId());
            if (!bundleHashList.contains(customComponentProject.getInstalledBundleHash())) {
                bundleHashList.add(customComponentProject.getInstalledBundleHash());
            }

            if (!customComponentsByProjectId.containsKey(customComponent.getProjectId())) {
                customComponentsByProjectId.put(customComponent.getProjectId(), new ArrayList<>());
            }
            customComponentsByProjectId.get(customComponent.getProjectId()).add(customComponent);
        }

        // The tenant-wide overload also receives modelIds, so only resources related to exported
        // models are picked up there.
        exportCustomComponentMetaData(customComponentsByProjectId, customComponentProjectMap, bundleHashList, packageModel, modelIds, context, commandContext);
    }

    /**
     * Loads every resource of the one project and keeps only those of its relevant bundle; the
     * project's full component list is attached to its metadata entry when the first resource is
     * kept.
     */
    protected void exportCustomComponentMetaData(Collection<CustomComponent> customComponents, CustomComponentProject customComponentProject,
            Model packageModel, ScopedModelExporter.Context context, CommandContext commandContext) {
        CustomComponentMetadata customComponentMetadata = new CustomComponentMetadata();
        Collection<CustomComponentResourceEntity> customComponentResources = CommandContextUtil.getCustomComponentResourceEntityManager(commandContext)
                .findResourcesByProjectId(customComponentProject.getId());
        if (customComponentResources.isEmpty()) {
            return;
        }
        for (CustomComponentResourceEntity customComponentResource : customComponentResources) {
            // if the custom component project has an installedBundleHash, then export only the component resources for that installedBundleHash
            // if there was never a custom component project installed at all
            // then export any custom component resources for a project if the uploadedBundleHash equals the custom component resource's bundleHash
            // this check avoids exporting any versions of the custom component resource that were never installed
            if (StringUtils.isNotEmpty(customComponentProject.getInstalledBundleHash())) {
                if (!customComponentProject.getInstalledBundleHash().equals(customComponentResource.getBundleHash())) {
                    continue;
                }
            } else if (StringUtils.isNotEmpty(customComponentProject.getUploadedBundleHash())) {
                    if (!customComponentProject.getUploadedBundleHash().equals(customComponentResource.getBundleHash())) {
                        continue;
                    }
            } else {
                // With neither hash set, the loop ends at the first resource, so no resource is
                // added and the metadata written below has no projects.
                break;
            }

            context.addAsset(customComponentResource.getName(), customComponentResource.getBytes());
            UsedCustomComponentProject usedCustomComponentProject = customComponentMetadata.getOrComputeUsedCustomComponent(customComponentProject, customComponents);
            usedCustomComponentProject.addResource(customComponentResource.getName());
        }

        // This asset is written whenever the project had any resources, even if the hash filter
        // kept none of them.
        try {
            byte[] customComponentMetadataBytes = commandContext.getObjectMapper().writeValueAsBytes(customComponentMetadata);
            context.addAsset(packageModel.getKey() + ".custom-component-metadata", customComponentMetadataBytes);
        } catch (JsonProcessingException e) {
            throw new FlowableException("Failed to generate custom component metadata", e);
        }
    }

    /**
     * Fetches in one query the resources matching any of the project ids, any of the installed
     * bundle hashes and any exported model id, and adds each as an asset. A project's metadata
     * entry is created on its first resource and carries that project's components from
     * customComponentsByProjectId.
     */
    protected void exportCustomComponentMetaData(Map<String, List<CustomComponent>> customComponentsByProjectId,
            Map<String, CustomComponentProject> customComponentProjectMap, List<String> bundleHashList, Model packageModel,
            List<String> modelIds, ScopedModelExporter.Context context, CommandContext commandContext) {
        CustomComponentMetadata customComponentMetadata = new CustomComponentMetadata();
        Collection<CustomComponentResourceEntity> customComponentResources = CommandContextUtil.getCustomComponentResourceEntityManager(commandContext)
                .findCustomComponentResourcesByProjectIdsAndBundleHashAndRelatedModelIds(customComponentsByProjectId.keySet(), bundleHashList, modelIds);
        if (customComponentResources.isEmpty()) {
            return;
        }

        for (CustomComponentResourceEntity customComponentResource : customComponentResources) {
            context.addAsset(customComponentResource.getName(), customComponentResource.getBytes());

            CustomComponentProject customComponentProject = customComponentProjectMap.get(customComponentResource.getProjectId());
            List<CustomComponent> customComponents = customComponentsByProjectId.get(customComponentProject.getId());
            UsedCustomComponentProject usedCustomComponentProject = customComponentMetadata.getOrComputeUsedCustomComponent(customComponentProject, customComponents);
            usedCustomComponentProject.addResource(customComponentResource.getName());
        }

        try {
            byte[] customComponentMetadataBytes = commandContext.getObjectMapper().writeValueAsBytes(customComponentMetadata);
            // Same asset name as the single-project path; that path returns early, so only one of
            // the two writes it per export.
            context.addAsset(packageModel.getKey() + ".custom-component-metadata", customComponentMetadataBytes);
        } catch (JsonProcessingException e) {
            throw new FlowableException("Failed to generate custom component metadata", e);
        }
    }

    /**
     * The id path wins whenever packageId is set. Otherwise the four key-path fields are checked
     * in the order key, type, workspace, tenant, so the first missing one is the one reported.
     */
    protected Model findPackageModel(DesignEngineConfiguration engineConfiguration) {
        if (StringUtils.isNotEmpty(packageId)) {
            ModelEntity model = engineConfiguration.getEntityManagers().getModelEntityManager().findByIdWithTags(packageId);
            // An id whose model is not recognized as a package model is reported as not found, the
            // same as a missing id.
            if (!PackageType.isPackageModel(model)) {
                throw new FlowableObjectNotFoundException("Cannot find package model with id " + packageId, Model.class);
            }
            return model;
        }

        if (StringUtils.isEmpty(packageKey)) {
            throw new FlowableIllegalArgumentException("packageKey must be provided if packageId is not");
        }

        if (packageType==null) {
            throw new FlowableIllegalArgumentException("packageType must be provided if packageId is not");
        }

        if (StringUtils.isEmpty(workspaceKey)) {
            throw new FlowableIllegalArgumentException("workspaceKey must be provided if packageId is not");
        }

        if (StringUtils.isEmpty(tenantId)) {
            throw new FlowableIllegalArgumentException("tenantId must be provided if packageId is not");
        }

        // The workspace is resolved first because the model lookup below takes the workspace id,
        // not its key.
        WorkspaceEntity workspace = engineConfiguration.getEntityManagers().getWorkspaceEntityManager().findByTenantIdAndWorkspaceKey(tenantId, workspaceKey);
        if (workspace == null) {
            throw new FlowableObjectNotFoundException("Cannot find workspace " + workspaceKey + " in tenant " + tenantId, Workspace.class);
        }

        // The lookup combines the package key, the model type of packageType and the workspace id;
        // a miss names all four inputs in the message.
        ModelEntity packageModel = engineConfiguration.getEntityManagers().getModelEntityManager().findModelByKeyTypeAndWorkspaceId(packageKey, packageType.modelType(), workspace.getId(), true);
        if (packageModel == null) {
            throw new FlowableObjectNotFoundException("Cannot find " + packageType + " " + packageKey + " in workspace " + workspaceKey + " in tenant " + tenantId, Model.class);
        }
        return packageModel;
    }

    /**
     * Serialized as the plugin metadata asset; entries are keyed by plugin id, so several
     * resources of one plugin share a single UsedPlugin.
     */
    public static class PluginMetadata {

        protected final Map<String, UsedPlugin> usedPlugins = new LinkedHashMap<>();

        /**
         * Returns a new unmodifiable list sorted by plugin key, so serialization never sees the
         * map's insertion order.
         */
        public Collection<UsedPlugin> getUsedPlugins() {
            return usedPlugins.values().stream()
                    .sorted(Comparator.comparing(UsedPlugin::getPluginKey))
                    .toList();
        }

        /**
         * Key and version are taken from the first Plugin seen for an id and never updated
         * afterwards.
         */
        public UsedPlugin getOrComputeUsedPlugin(Plugin plugin) {
            UsedPlugin usedPlugin = usedPlugins.get(plugin.getId());
            if (usedPlugin == null) {
                usedPlugin = new UsedPlugin(plugin.getKey(), plugin.getVersion());
                usedPlugins.put(plugin.getId(), usedPlugin);
            }
            return usedPlugin;
        }
    }

    public static class UsedPlugin {

        protected String pluginKey;
        protected String version;
        /**
         * Ordered and deduplicated by reference key alone: adding (k1, t1) then (k1, t2) keeps
         * only the first, and adding k2 then k1 serializes as k1, k2.
         */
        protected Collection<UsedModel> usedModels = new TreeSet<>(Comparator.comparing(UsedModel::key));

        public UsedPlugin(String pluginKey, String version) {
            this.pluginKey = pluginKey;
            this.version = version;
        }

        public String getPluginKey() {
            return pluginKey;
        }

        public String getVersion() {
            return version;
        }

        public Collection<UsedModel> getUsedModels() {
            return usedModels;
        }

        public void addUsedResource(UsedModel resource) {
            usedModels.add(resource);
        }
    }

    /**
     * Reference and reference type of one plugin resource, taken from its PluginResourceEntity.
     */
    public record UsedModel(String key, String type) {
    }

    /**
     * The app a foreign model belongs to; only key and name are read, to fill that model's export
     * context.
     */
    public static class AppModel {
        protected String id;
        protected String key;
        protected String name;

        public AppModel(String id, String key, String name) {
            this.id = id;
            this.key = key;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Keyed by project key in insertion order, which is the order in which each project's first
     * resource was kept.
     */
    public static class CustomComponentMetadata {

        protected final Map<String, UsedCustomComponentProject> usedCustomComponentProjects = new LinkedHashMap<>();

        public Collection<UsedCustomComponentProject> getUsedCustomComponentProjects() {
            return usedCustomComponentProjects.values();
        }

        /**
         * Components are read only when the entry is created; later calls for the same project key
         * ignore the collection passed.
         */
        public UsedCustomComponentProject getOrComputeUsedCustomComponent(CustomComponentProject customComponentProject, Collection<CustomComponent> customComponents) {
            UsedCustomComponentProject usedCustomComponentProject = usedCustomComponentProjects.get(customComponentProject.getKey());
            if (usedCustomComponentProject == null) {
                usedCustomComponentProject = new UsedCustomComponentProject(customComponentProject, customComponents);
                usedCustomComponentProjects.put(customComponentProject.getKey(), usedCustomComponentProject);
            }
            return usedCustomComponentProject;
        }
    }

    /**
     * Copies the project's fields at creation; components are sorted and deduplicated by key,
     * while resources keep every added name in arrival order, duplicates included.
     */
    public static class UsedCustomComponentProject {

        protected String key;
        protected String name;
        protected String uploadedBundleHash;
        protected String installedBundleHash;
        protected String description;
        protected Collection<UsedCustomComponent> usedCustomComponents = new TreeSet<>(Comparator.comparing(UsedCustomComponent::getKey));
        protected Collection<String> resources = new ArrayList<>();

        /**
         * A null or empty component list leaves usedCustomComponents empty.
         */
        public UsedCustomComponentProject(CustomComponentProject customComponentProject, Collection<CustomComponent> customComponents) {
            this.key = customComponentProject.getKey();
            this.name = customComponentProject.getName();
            this.uploadedBundleHash = customComponentProject.getUploadedBundleHash();
            this.installedBundleHash = customComponentProject.getInstalledBundleHash();
            this.description = customComponentProject.getDescription();
            if (customComponents != null && !customComponents.isEmpty()) {
                for (CustomComponent customComponent : customComponents) {
                    usedCustomComponents.add(new UsedCustomComponent(customComponent));
                }
            }
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public String getUploadedBundleHash() {
            return uploadedBundleHash;
        }

        public String getInstalledBundleHash() {
            return installedBundleHash;
        }

        public String getDescription() {
            return description;
        }

        public Collection<UsedCustomComponent> getUsedCustomComponents() {
            return usedCustomComponents;
        }

        public void addResource(String resourceName) {
            this.resources.add(resourceName);
        }

        public Collection<String> getResources() {
            return resources;
        }
    }

    /**
     * Copy of a CustomComponent's descriptive fields for serialization; its key is what the
     * TreeSet in UsedCustomComponentProject sorts and deduplicates on.
     */
    public static class UsedCustomComponent {

        protected String key;
        protected String name;
        protected String xmlTag;
        protected String version;
        protected String icon;
        protected String description;

        public UsedCustomComponent(CustomComponent customComponent) {
            this.key = customComponent.getKey();
            this.name = customComponent.getName();
            this.xmlTag = customComponent.getXmlTag();
            this.version = customComponent.getVersion();
            this.icon = customComponent.getIcon();
            this.description = customComponent.getDescription();
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getXmlTag() {
            return xmlTag;
        }

        public void setXmlTag(String xmlTag) {
            this.xmlTag = xmlTag;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
