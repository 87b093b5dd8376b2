/*
 * Imports design models and their resource files into a workspace, into an existing package model,
 * or onto one existing model, all within a single engine command. Callers first set a target: a
 * package model id, a model id, or a tenant with a workspace key. They can also set a clash
 * strategy and the importing user, then call one of the import methods, each of which runs a
 * command through the command executor. The command hands each incoming file to the first
 * ScopedModelImporter that accepts it, and that importer fills an ImportModelCache with models and
 * resources. importModels then matches those against stored models and creates, overwrites,
 * ignores or re-keys each one. Finally it stores template and document resources, remaps package
 * references after key renewals, and builds relations.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelImportResult;
import com.jalvibex.design.engine.api.runtime.ModelImporter;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.api.validation.ModelValidationResult;
import com.jalvibex.design.engine.impl._import.ScopedModelImporter;
import com.jalvibex.design.engine.impl.cmd.SetModelTagsForModelAndTenantId;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.persistence.cache.ModelRelationSession;
import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityLinkEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelHistoryEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelHistoryEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelRelationEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntityManager;
import com.jalvibex.design.engine.impl.reference.ModelReferenceExtractorService;
import com.jalvibex.design.engine.impl.reference.ModelReferences;
import com.jalvibex.design.engine.impl.reference.ModelReferencesImpl;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.KeyUtil;
import com.jalvibex.design.engine.impl.util.ModelLockingUtil;
import com.jalvibex.design.engine.impl.util.ModelMetadataUtil;
import com.jalvibex.design.engine.impl.util.ModelUtil;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.design.engine.impl.util.WorkspaceUtil;
import com.jalvibex.design.engine.impl.validation.ModelValidatorImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableIllegalStateException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.springframework.util.StreamUtils;

/**
 * The setters return this for chaining, and the fields are never reset, so a second import on the
 * same instance reuses the same target, strategy and user settings.
 */
public class ModelImporterImpl implements ModelImporter {

    protected final CommandExecutor commandExecutor;
    protected final ObjectMapper objectMapper;
    /**
     * Tried in list order, and only the first importer that accepts a file handles it, so the
     * order decides which importer wins when several accept the same name.
     */
    protected final List<ScopedModelImporter> scopedModelImporters;
    /**
     * Used only to create the app model in the shared workspace when a shared model names an app
     * that does not exist there yet.
     */
    protected final ModelService modelService;

    /**
     * Target selection: packageModelId and modelId each exclude every other target, while tenantId
     * and workspaceKey go together. The setters enforce this whichever order they are called in.
     */
    protected String packageModelId;
    protected String modelId;
    protected String workspaceKey;
    protected String tenantId;
    /**
     * Null until one strategy method is called. With null, importModel throws a conflict for any
     * clash that is not covered by a reference from the targeted package.
     */
    protected ImportStrategy importStrategy;
    /**
     * When true, getSharedWorkspace checks the identity links of a private shared workspace
     * against importUserId and importUserGroupKeys.
     */
    protected boolean validateSharedWorkspaceAccess = false;
    /**
     * Also passed to the overwrite permission check in overwriteModel.
     */
    protected String importUserId;
    protected Set<String> importUserGroupKeys;

    public ModelImporterImpl(CommandExecutor commandExecutor, ObjectMapper objectMapper, List<ScopedModelImporter> scopedModelImporters, ModelService modelService) {
        this.commandExecutor = commandExecutor;
        this.objectMapper = objectMapper;
        this.scopedModelImporters = scopedModelImporters;
        this.modelService = modelService;
    }

    @Override
    public ModelImporter packageModelId(String packageModelId) {
        // Rejects null and empty ids. The remaining checks fail if any other target was set first,
        // because a package import takes its workspace from the package model itself.
        if (StringUtils.isEmpty(packageModelId)) {
            throw new FlowableIllegalArgumentException("packageModelId is empty");

        } else if (workspaceKey != null) {
            throw new FlowableIllegalStateException("packageModelId and workspaceKey cannot be provided in the same time");

        } else if (tenantId != null) {
            throw new FlowableIllegalStateException("packageModelId and tenantId cannot be provided in the same time");

        } else if (modelId != null) {
            throw new FlowableIllegalStateException("packageModelId and modelId cannot be provided in the same time");
        }

        this.packageModelId = packageModelId;
        return this;
    }

    /**
     * Targets one existing model that the import overwrites. Only the single-file importModel
     * honours it; both multi-model import methods reject it.
     */
    public ModelImporter modelId(String modelId) {
        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is empty");

        } else if (workspaceKey != null) {
            throw new FlowableIllegalStateException("modelId and workspaceKey cannot be provided in the same time");

        } else if (tenantId != null) {
            throw new FlowableIllegalStateException("modelId and tenantId cannot be provided in the same time");

        } else if (packageModelId != null) {
            throw new FlowableIllegalStateException("modelId and packageModelId cannot be provided in the same time");
        }

        this.modelId = modelId;
        return this;
    }

    @Override
    public ModelImporter workspaceKey(String workspaceKey) {
        // Needs tenantId alongside it, but that pairing is checked only when the cache is built.
        // Unlike tenantId, an empty key is rejected here.
        if (StringUtils.isEmpty(workspaceKey)) {
            throw new FlowableIllegalArgumentException("workspaceKey is empty");

        } else if (packageModelId != null) {
            throw new FlowableIllegalStateException("workspaceKey and packageModelId cannot be provided in the same time");

        } else if (modelId != null) {
            throw new FlowableIllegalStateException("workspaceKey and modelId cannot be provided in the same time");
        }

        this.workspaceKey = workspaceKey;
        return this;
    }

    @Override
    public ModelImporter tenantId(String tenantId) {
        if (packageModelId != null) {
            throw new FlowableIllegalStateException("tenantId and packageModelId cannot be provided in the same time");

        } else if (modelId != null) {
            throw new FlowableIllegalStateException("tenantId and modelId cannot be provided in the same time");
        }

        this.tenantId = tenantId;
        return this;
    }

    public ModelImporter renewKeyOnClash() {
        // Repeating the same strategy is allowed, but choosing a different one after another
        // throws, so at most one strategy is active.
        if (importStrategy == null || importStrategy == ImportStrategy.renewKeyOnClash) {
            importStrategy = ImportStrategy.renewKeyOnClash;

        } else {
            throw new FlowableIllegalArgumentException("Cannot combine renewKeyOnClash() with " + importStrategy + "()");
        }
        return this;
    }

    @Override
    public ModelImporter overwriteOnClash() {
        // Same rule as renewKeyOnClash: repeating this strategy is a no-op, while mixing it with
        // another throws.
        if (importStrategy == null || importStrategy == ImportStrategy.overwriteOnClash) {
            importStrategy = ImportStrategy.overwriteOnClash;

        } else {
            throw new FlowableIllegalArgumentException("Cannot combine overwriteOnClash() with " + importStrategy + "()");
        }
        return this;
    }

    public ModelImporter overwriteOnClashIgnoreIfMatching() {
        // Same single-strategy rule; this variant skips the overwrite when the stored JSON equals
        // the imported JSON.
        if (importStrategy == null || importStrategy == ImportStrategy.overwriteOnClashIgnoreIfMatching) {
            importStrategy = ImportStrategy.overwriteOnClashIgnoreIfMatching;

        } else {
            throw new FlowableIllegalArgumentException("Cannot combine overwriteOnClashIgnoreIfMatching() with " + importStrategy + "()");
        }
        return this;
    }

    public ModelImporter validateSharedWorkspaceAccess() {
        // One-way switch: nothing on this instance turns shared workspace validation off again.
        this.validateSharedWorkspaceAccess = true;
        return this;
    }

    @Override
    public ModelImporter importUserId(String userId) {
        // Identifies the user for the shared workspace access check and for the overwrite
        // permission check. Null or empty is rejected here, but never calling this leaves the
        // field null.
        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");

        }

        this.importUserId = userId;
        return this;
    }

    public ModelImporter importUserGroupKeys(Set<String> userGroupKeys) {
        // Stored as given, including null. A null or empty set simply grants no group-based access
        // in getSharedWorkspace.
        this.importUserGroupKeys = userGroupKeys;
        return this;
    }

    @Override
    public ModelImportResult importModels(PackageType packageType, ZipInputStream zipInputStream) {
        // A ZIP can hold many models, so a single target model id is refused before any command
        // starts.
        if (StringUtils.isNotEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("Cannot use modelId when importing from ZIP");
        }
        
        // The package type lets the cache refuse package models of another kind. Together with a
        // packageModelId, it makes the selected package the model that gets overwritten.
        return commandExecutor.execute(new ImportFromZipCmd(packageType, zipInputStream));
    }

    public ModelImportResult importModels(Iterator<ModelImporter.ModelData> modelDataIterator) {
        if (StringUtils.isNotEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("Cannot use modelId when importing multiple models");
        }

        // The iterator is consumed inside the command, and each element's stream is closed once
        // its file has been processed.
        return commandExecutor.execute(new ImportFromModelDataIterableCmd(modelDataIterator));
    }

    public ModelImportResult importModel(String filename, ModelType modelType, InputStream stream) {
        // Single-file import. Here modelId is allowed, and it turns the import into an overwrite
        // of that model.
        return commandExecutor.execute(new ImportForModelTypeCmd(filename, modelType, stream));
    }

    protected void processModelSourceInputStream(String filename, InputStream fileContentStream, ImportModelCache modelCache) {
        // Only the first importer whose canImportModel accepts the name gets the file. Files that
        // no importer accepts are skipped silently, and importModels fails later only if nothing
        // at all was added.
        for (ScopedModelImporter importer : scopedModelImporters) {
            if (importer.canImportModel(filename)) {
                // The cache must point at the current file before the importer runs, because
                // getOrCreateImportModel takes the filename from it.
                modelCache.setCurrentContent(new InputStreamContent(filename, fileContentStream));
                importer.importModel(filename, modelCache);
                break;
            }
        }
    }

    protected String readString(InputStream stream) {
        try {
            // Reads the rest of the stream as UTF-8. IO failures are wrapped as unchecked because
            // the Content accessors here declare no checked exceptions.
            return StreamUtils.copyToString(stream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read string", e);
        }
    }

    protected byte[] readByteArray(InputStream stream) {
        try {
            return StreamUtils.copyToByteArray(stream);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read bytes", e);
        }
    }

    protected JsonNode readJson(InputStream stream) {
        try {
            // Buffers the whole stream into a byte array before parsing, so the full file is held
            // in memory at once.
            return objectMapper.readTree(readByteArray(stream));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read model json", e);
        }
    }

    /**
     * Imports models that the caller supplies one by one, resolving the target from the importer's
     * fields.
     */
    protected class ImportFromModelDataIterableCmd implements Command<ModelImportResult> {

        protected final Iterator<ModelImporter.ModelData> modelDataIterator;

        protected ImportFromModelDataIterableCmd(Iterator<ModelImporter.ModelData> modelDataIterator) {
            this.modelDataIterator = modelDataIterator;
        }

        @Override
        public ModelImportResult execute(CommandContext commandContext) {
            // The cache is built before any element is read, so target validation errors surface
            // before the iterator is touched.
            ImportModelCache modelCache = initializeImportModelCache(commandContext);

            while (modelDataIterator.hasNext()) {
                ModelImporter.ModelData modelData = modelDataIterator.next();
                // try-with-resources closes each model's stream as soon as its importer returns,
                // so importers must read everything they need during importModel.
                try (InputStream inputStream = modelData.getInputStream()) {
                    processModelSourceInputStream(modelData.getFilename(), inputStream, modelCache);
                } catch (IOException ex) {
                	throw new UncheckedIOException(ex);
                }
            }

            return importModels(commandContext, modelCache);
        }
    }

    protected class ImportFromZipCmd implements Command<ModelImportResult> {

        protected final PackageType packageType;
        protected final ZipInputStream zipInputStream;

        protected ImportFromZipCmd(PackageType packageType, ZipInputStream zipInputStream) {
            this.packageType = packageType;
            this.zipInputStream = zipInputStream;
        }

        @Override
        public ModelImportResult execute(CommandContext commandContext) {
            // Building the cache first validates the target and the package type before any entry
            // is read.
            ImportModelCache modelCache = initializeImportModelCache(commandContext, packageType);

            try {
                ZipEntry zipEntry;
                // Every entry is handed over through the same ZipInputStream, which yields only
                // that entry's bytes until getNextEntry moves on, so an importer must consume the
                // content during its call. Directory entries take the same path as files, and the
                // ZIP stream itself is not closed here.
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    String name = zipEntry.getName();
                    processModelSourceInputStream(name, zipInputStream, modelCache);
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }

            return importModels(commandContext, modelCache);
        }
    }

    /**
     * Imports one file as a given model type, either as an overwrite of the model set by modelId
     * or into the configured package or workspace.
     */
    protected class ImportForModelTypeCmd implements Command<ModelImportResult> {

        protected final String filename;
        protected final ModelType modelType;
        protected final InputStream stream;

        protected ImportForModelTypeCmd(String filename, ModelType modelType, InputStream stream) {
            this.filename = filename;
            this.modelType = modelType;
            this.stream = stream;
        }

        @Override
        public ModelImportResult execute(CommandContext commandContext) {
            ImportModelCache modelCache;
            if (StringUtils.isNotEmpty(modelId)) {
                // With modelId, the targeted model becomes the cache's existing model.
                // importModels then overwrites it with every imported model of the same type,
                // whatever key the file holds.
                ModelEntity existingModel = CommandContextUtil.getModelEntityManager(commandContext).findByIdWithTags(modelId);

                // A type mismatch is reported as not found rather than as a conflict.
                if (!modelType.matches(existingModel)) {
                    throw new FlowableObjectNotFoundException(modelType + " Model " + modelId + " does not exist", Model.class);
                }

                WorkspaceEntityManager workspaceEntityManager = CommandContextUtil.getWorkspaceEntityManager(commandContext);
                WorkspaceEntity workspace = workspaceEntityManager.findById(existingModel.getWorkspaceId());
                // The shared workspace is resolved from the model's own workspace, under the same
                // access rules as the other imports.
                WorkspaceEntity sharedWorkspace = getSharedWorkspace(workspace, commandContext);

                modelCache = ImportModelCache.forModel(existingModel, workspace, sharedWorkspace);
            } else {
                // An app model cannot be imported within a package model
                if (StringUtils.isNotEmpty(packageModelId) && modelType == ModelType.app) {
                    throw new FlowableIllegalArgumentException("Not allowed to import app model within an app");
                }

                modelCache = initializeImportModelCache(commandContext);
            }

            for (ScopedModelImporter importer : scopedModelImporters) {
                // Selection uses both the name and the requested type, unlike the multi-file path,
                // which uses the name alone. Again only the first accepting importer runs.
                if (importer.canImportModel(filename, modelType)) {
                    modelCache.setCurrentContent(new InputStreamContent(filename, stream));
                    importer.importModel(filename, modelCache);
                    break;
                }
            }

            // An empty cache means no importer accepted the name and type, or the accepting one
            // added no model. This is reported as an unsupported file name instead of the generic
            // empty-import error.
            if (modelCache.hasModelsToImport()) {
                return importModels(commandContext, modelCache);
            } else {
                throw new FlowableIllegalArgumentException("File name " + filename + " not supported for importing model type " + modelType);
            }
        }
    }

    protected ImportModelCache initializeImportModelCache(CommandContext commandContext) {
        // Used by the paths that have no package type; a packageModelId then only needs to name
        // some package model.
        return initializeImportModelCache(commandContext, null);
    }

    protected ImportModelCache initializeImportModelCache(CommandContext commandContext, PackageType packageType) {
        // packageModelId takes precedence: tenant and workspace come from the package model, and
        // the setters guarantee it is the only target.
        if (StringUtils.isNotEmpty(packageModelId)) {
            ModelEntity packageModel = CommandContextUtil.getModelEntityManager(commandContext).findByIdWithTags(packageModelId);

            // With a package type, the stored model must be exactly that kind. Without one, any
            // package kind is accepted.
            if (packageType != null) {
                if (!packageType.matches(packageModel)) {
                    throw new FlowableObjectNotFoundException(StringUtils.capitalize(packageType.name()) + " " + packageModelId + " does not exist");
                }
            } else if (!PackageType.isPackageModel(packageModel)) {
                throw new FlowableObjectNotFoundException("Package Model " + packageModelId + " does not exist", Model.class);
            }

            WorkspaceEntityManager workspaceEntityManager = CommandContextUtil.getWorkspaceEntityManager(commandContext);
            WorkspaceEntity workspace = workspaceEntityManager.findById(packageModel.getWorkspaceId());
            WorkspaceEntity sharedWorkspace = getSharedWorkspace(workspace, commandContext);

            // The package model is used both as package and as existing model
            if (packageType != null) {
                // Passing the package as existingModel makes importModels overwrite it with the
                // incoming package of the same type. It also lets loadDatabaseModelCache read the
                // package's relations, so models it already references are overwritten instead of
                // clashing.
                return new ImportModelCache(packageModel, packageModel, workspace, sharedWorkspace, packageType);
            } else {
                // Here the package is recorded only as the owner for relations. existingModel
                // stays null, so no model is overwritten just for being the target, and no
                // existing references are loaded.
                return ImportModelCache.forPackage(packageModel, workspace, sharedWorkspace);
            }

        } else {
            // Without a package, both the tenant and the workspace key are required, and tenantId
            // is checked first.
            if (tenantId == null) {
                throw new FlowableIllegalArgumentException("tenantId has to be provided");

            } else if (workspaceKey == null) {
                throw new FlowableIllegalArgumentException("workspaceKey has to be provided");
            }

            WorkspaceEntity workspace = WorkspaceUtil.findWorkspace(tenantId, workspaceKey, commandContext);
            WorkspaceEntity sharedWorkspace = getSharedWorkspace(workspace, commandContext);

            return ImportModelCache.forWorkspace(workspace, sharedWorkspace, packageType);
        }
    }

    /**
     * Runs after all files are read. It looks up clashing stored models and decides, model by
     * model, whether to create, overwrite, ignore or re-key. It then stores template and document
     * resources, remaps package references for renewed keys, and finally creates and refreshes
     * relations.
     */
    protected ModelImportResult importModels(CommandContext commandContext, ImportModelCache modelCache) {
        if (!modelCache.hasModelsToImport()) {
            throw new FlowableIllegalArgumentException("There are no models added for importing");

        }

        DesignEngineConfiguration configuration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelEntityManager modelEntityManager = configuration.getEntityManagers().getModelEntityManager();

        // Tags of the looked-up models are loaded only when a model may be overwritten, because
        // overwriteModel compares the imported tags with the stored ones.
        boolean includeModelTagsForCacheModels = importStrategy == ImportStrategy.overwriteOnClash || importStrategy == ImportStrategy.overwriteOnClashIgnoreIfMatching;
        ModelEntity existingModel = null;
        if (modelCache.existingModel != null) {
            existingModel = modelCache.existingModel;
            // A targeted existing model can always be overwritten, so its tags are needed whatever
            // the strategy.
            includeModelTagsForCacheModels = true;
        }

        // Must run after every file has been processed, because it looks up all collected keys in
        // one go.
        modelCache.loadDatabaseModelCache(includeModelTagsForCacheModels, commandContext);
        int numberOfModelsToImport = modelCache.numberOfModelsToImport();
        // The result receives the full count, including plugin models that the loop below skips.
        ModelImportResultImpl importResult = new ModelImportResultImpl(numberOfModelsToImport);

        ModelResourceEntityManager modelResourceEntityManager = configuration.getEntityManagers().getModelResourceEntityManager();

        Collection<ImportModel> modelsToImport = modelCache.getModelsToImport();
        ModelReferences packageImportModelReferences = null;
        Model packageModel = null;
        
        if (modelsToImport != null) {
            for (ImportModel modelToImport : modelsToImport) {
                // Importers collect plugin models, but these are never stored.
                if (modelToImport.isUseAsPluginModel()) {
                    continue;
                }
                
                Model model; 
                // Each imported model of the targeted model's type is written onto that model,
                // whatever its key. The strategy matters only for
                // overwriteOnClashIgnoreIfMatching, which skips identical JSON content.
                if (existingModel != null && existingModel.getModelType() == modelToImport.getModelType()) {
                    // Content is compared with JsonNode equality. Identical JSON with a different
                    // field order still counts as matching, while any differing value causes an
                    // overwrite.
                    if (importStrategy == ImportStrategy.overwriteOnClashIgnoreIfMatching && Objects.equals(modelToImport.getContent(), existingModel.getModelJsonNode())) {
                        importResult.addIgnoredModel(existingModel);
                    } else {
                        overwriteModel(existingModel, modelToImport, commandContext, "Import new version");
                        importResult.addUpdatedModel(existingModel);
                    }
                    model = existingModel;
                } else {
                    model = importModel(modelToImport, modelEntityManager, commandContext, modelCache, importResult);
                }

                // Template resource ids in the imported JSON point to resource files in the
                // import. Each one found is stored as a new resource of this model, and the JSON
                // is rewritten to carry the new resource id.
                if (ModelType.template.matches(model)) {
                	
                	JsonNode contentNode = model.getModelJsonNode();
                	if (contentNode != null) {
                	    // path never returns null, so a missing templateVariations field just
                	    // yields no iterations.
                	    for (JsonNode templateVariation : contentNode.path("templateVariations")) {
                            String fileResourceId = templateVariation.path("templateFileResourceId").asText(null);
                            // Ids with no matching template-file resource in the import are left
                            // as they are.
                            if (StringUtils.isNotEmpty(fileResourceId)) {
                                ModelResourceFile templateFile = modelCache.getTemplateFile(fileResourceId);
                                if (templateFile != null) {
                                    // Models of type TEMPLATE stores its template variation files in separate resources,
                                    // so the correct reference has to be made for the import
                                    ModelResourceEntity resource = modelResourceEntityManager.create();
                                    resource.setCreationTime(commandContext.getClock().getCurrentTime());
                                    
                                    byte[] templateFileBytes = templateFile.getContent();
                                    
                                    resource.setModelId(model.getId());
                                    resource.setName(templateFile.getName());
                                    resource.setType(templateFile.getType());
                                    resource.setResourceBytes(templateFileBytes);
                                    resource.setResourceType(templateFile.getResourceType());
                                    modelResourceEntityManager.insert(resource);
                                    
                                    ((ObjectNode) templateVariation).put("templateFileResourceId", resource.getId());
                                }
                            }
                        }
                	}
                } else if (PackageType.isPackageModel(model)) {
                    // Only one package model per import is accepted. Its references drive relation
                    // creation below, and its documents are stored right away because they need
                    // the package model id.
                    if (packageModel == null) {
                        packageImportModelReferences = modelToImport.getModelReferences();
                        packageModel = model;
                        handlePackageDocuments(modelCache, importResult, packageModel, commandContext);
                    } else {
                        throw new FlowableIllegalStateException("Cannot import multiple package models. Import contains "
                                + packageModel.getModelType() + " and " + model.getModelType());
                    }
                }
            }
        }

        // Renewed keys make the package's recorded references stale, so each reference is mapped
        // through getNewKeyForOldKey, and references without a renewal keep their key. For
        // example, if key order of type case was renewed to newOrder, the reference becomes
        // newOrder, so the relation check below finds the re-keyed model.
        if (modelCache.hasRenewedKeys() && packageImportModelReferences != null) {
            // Handling renewed keys by using the get new key for old key round trip on
            // the reference information from the imported app
            ModelReferences newAppImportReferences = new ModelReferencesImpl();
            for (Map.Entry<ModelType, Collection<String>> entry : packageImportModelReferences.getReferences().entrySet()) {
                ModelType modelType = entry.getKey();
                for (String reference : entry.getValue()) {
                    newAppImportReferences.addModelReference(modelType, modelCache.getNewKeyForOldKey(modelType, reference));
                }
            }

            packageImportModelReferences = newAppImportReferences;
        }

        // Create relations for package models
        ModelReferenceExtractorService referenceExtractorService = CommandContextUtil.getDesignEngineConfiguration(commandContext).getModelReferenceExtractorService();
        // Collected up front so relation updates can tell which referenced models belong to this
        // same import.
        List<String> importedModelIds = new ArrayList<>();
        for (Model model : importResult.getImportedModels()) {
            importedModelIds.add(model.getId());
        }

        for (Model model : importResult.getImportedModels()) {
            ModelRelationSession modelRelationSession = commandContext.getSession(ModelRelationSession.class);

            // When the package recorded references, only the models it references are linked to
            // it.
            if (packageImportModelReferences != null) {
                // A package model was imported
                if (packageImportModelReferences.hasModelReference(model.getModelType(), model.getKey())) {
                    modelRelationSession.createRelation(packageModel, model);
                }
            } else {
                // An imported package with no references is linked to every other imported model.
                if (packageModel != null && !packageModel.equals(model)) {
                    // If the model is part of the app import then we should create the relation
                    modelRelationSession.createRelation(packageModel, model);

                } else if (PackageType.isPackageModel(modelCache.packageModel) && !modelCache.packageModel.getModelType().matches(model)) {
                    // But only if someone explicitly selected the app and it is not the app itself that is imported
                    modelRelationSession.createRelation(modelCache.packageModel, model);
                }
            }

            // After re-keying, the extractor receives getNewKeyForOldKey as the key mapping, and
            // the references it returns drive the relation update. Without renewals, relations are
            // refreshed from the model as it stands.
            if (modelCache.hasRenewedKeys()) {
                ModelReferences modelReferences = referenceExtractorService.extractAndUpdateReferences(model, modelCache::getNewKeyForOldKey);
                // To handle updating the references when keys have been changed
                modelRelationSession.updateModelRelationsForParentModel(model, modelReferences, importedModelIds);
            } else {
                modelRelationSession.updateModelRelationsForParentModel(model, importedModelIds);
            }
        }

        return importResult;
    }

    /**
     * Stores the import's document-file resources on the package model, matching stored documents
     * by name: a match is updated in place, and anything else is inserted. Stored documents that
     * are absent from the import are left untouched.
     */
    protected void handlePackageDocuments(ImportModelCache modelCache, ModelImportResultImpl importResult, Model packageModel, CommandContext commandContext) {
        ModelResourceEntityManager modelResourceEntityManager = CommandContextUtil.getModelResourceEntityManager(commandContext);
        
        List<ModelResourceFile> packageDocumentResourceFiles = modelCache.getPackageDocumentResourceFiles();
        // Collectors.toMap without a merge function throws IllegalStateException if two stored
        // documents share a name.
        Map<String, ModelResourceEntity> existingModelResources = modelResourceEntityManager.findModelResourcesByModelIdAndType(packageModel.getId(), "document-file")
                        .stream().collect(Collectors.toMap(ModelResource::getName, Function.identity()));
        
        Set<String> importedFilesByName = new HashSet<>();
        
        for (ModelResourceFile importedModelResourceFile : packageDocumentResourceFiles) {
            // Files without content are skipped and not recorded by name, so a later file of the
            // same name that has content is still accepted.
            if (importedModelResourceFile.getContent() == null) {
                continue;
            }
            // Duplicate names within the import are rejected rather than letting the second file
            // overwrite the first.
            if (importedFilesByName.contains(importedModelResourceFile.getName())) {
                throw new FlowableIllegalStateException("The import zip contains two document file resources with same name '" 
                        + importedModelResourceFile.getName() + "' for " + packageModel.getModelType() + " model with key " + packageModel.getKey());
            }
            
            ModelResourceEntity existingResource = existingModelResources.get(importedModelResourceFile.getName());
            if (existingResource != null) {
                updateExistingModelResource(importedModelResourceFile, existingResource);
                importResult.addUpdatedModelResource(existingResource);
            } else {
                importResult.addNewModelResource(importNewModelResource(packageModel, modelResourceEntityManager, importedModelResourceFile));
            }
            importedFilesByName.add(importedModelResourceFile.getName());
        }
    }

    /**
     * Blank creator and resource type keep the stored values. Updater and update time always take
     * the imported values, so a missing update time clears the stored one. Creation time changes
     * only when one is given.
     */
    protected void updateExistingModelResource(ModelResourceFile modelResourceFile, ModelResourceEntity existingResource) {
        existingResource.setCreatorId(StringUtils.defaultIfBlank(modelResourceFile.getCreatorId(), existingResource.getCreatorId()));
        existingResource.setResourceType(StringUtils.defaultIfBlank(modelResourceFile.getResourceType(), existingResource.getResourceType()));
        existingResource.setUpdaterId(modelResourceFile.getUpdaterId());
        if (modelResourceFile.getCreationTime() != null) {
            existingResource.setCreationTime(Date.from(modelResourceFile.getCreationTime()));
        }
        if (modelResourceFile.getUpdateTime() != null) {
            existingResource.setUpdateTime(Date.from(modelResourceFile.getUpdateTime()));
        } else {
            existingResource.setUpdateTime(null);
        }
        
        existingResource.setResourceBytes(modelResourceFile.getContent());
    }

    /**
     * Always stores the resource as a document-file on the model passed in, which importModels
     * supplies as the imported package model. Times absent from the import stay unset.
     */
    protected ModelResourceEntity importNewModelResource(Model appModel, ModelResourceEntityManager modelResourceEntityManager, ModelResourceFile modelResourceFile) {
        ModelResourceEntity newModelResource = modelResourceEntityManager.create();
        newModelResource.setModelId(appModel.getId());
        newModelResource.setName(modelResourceFile.getName());
        newModelResource.setCreatorId(modelResourceFile.getCreatorId());
        newModelResource.setUpdaterId(modelResourceFile.getUpdaterId());
        newModelResource.setType("document-file");
        newModelResource.setResourceType(modelResourceFile.getResourceType());
        newModelResource.setResourceBytes(modelResourceFile.getContent());
        if (modelResourceFile.getUpdateTime() != null) {
            newModelResource.setUpdateTime(Date.from(modelResourceFile.getUpdateTime()));
        }
        if (modelResourceFile.getCreationTime() != null) {
            newModelResource.setCreationTime(Date.from(modelResourceFile.getCreationTime()));
        }

        modelResourceEntityManager.insert(newModelResource);
        return newModelResource;
    }

    /**
     * Decides the outcome for one imported model that is not the targeted existing model, using
     * the stored model with the same type and key from the cache.
     */
    protected Model importModel(ImportModel importModel, ModelEntityManager modelEntityManager, CommandContext commandContext,
            ImportModelCache modelCache, ModelImportResultImpl importResult) {

        String key = importModel.getKey();
        ModelType type = importModel.getModelType();
        ModelEntity matchingModel = modelCache.getDatabaseModel(key, type);

        if (matchingModel != null) {
            // Models referenced by the existing package model are overwritten
            if (modelCache.hasExistingModelReference(importModel.getModelType(), importModel.getKey())) {
                if (importStrategy == ImportStrategy.overwriteOnClashIgnoreIfMatching && Objects.equals(importModel.getContent(), matchingModel.getModelJsonNode())) {
                    importResult.addIgnoredModel(matchingModel);
                } else {
                    overwriteModel(matchingModel, importModel, commandContext, "Import updated version within an app");
                    importResult.addUpdatedModel(matchingModel);
                }
                return matchingModel;
            }

            // For models outside the package's references, the chosen strategy decides, and with
            // no strategy a clash is a conflict error.
            if (importStrategy == ImportStrategy.overwriteOnClash) {

                overwriteModel(matchingModel, importModel, commandContext, "Import with overwrite on clash strategy");

                importResult.addUpdatedModel(matchingModel);
                return matchingModel;

            } else if (importStrategy == ImportStrategy.renewKeyOnClash) {

                // The new model gets a fresh key and is counted as new, while the stored model
                // stays unchanged.
                Model newModel = renewKeyAndCreateNewModel(matchingModel, importModel, modelEntityManager, commandContext, modelCache);
                importResult.addNewModel(newModel);
                return newModel;

            } else if (importStrategy == ImportStrategy.overwriteOnClashIgnoreIfMatching) {

                if (!Objects.equals(importModel.getContent(), matchingModel.getModelJsonNode())) {
                    overwriteModel(matchingModel, importModel, commandContext, "Import with overwrite on clash strategy");
                    importResult.addUpdatedModel(matchingModel);
                } else {
                    importResult.addIgnoredModel(matchingModel);
                }

                return matchingModel;

            } else {
                throw new FlowableConflictException(type + " model with key " + key + " already exists in the " + modelCache.getWorkspaceKey() + " workspace");
            }

        } else {
            // No clash: the model is created in the shared or the main workspace, as
            // createNewModel decides.
            Model newModel = createNewModel(importModel, modelCache.workspace, modelCache.sharedWorkspace, modelEntityManager, commandContext);
            importResult.addNewModel(newModel);
            return newModel;
        }
    }

    /**
     * Returns the workspace's shared workspace, or null when there is none or when validation
     * denies access. Only identity links whose type is not reader count: such a link grants access
     * when its user id equals importUserId or its group id is in importUserGroupKeys.
     */
    protected WorkspaceEntity getSharedWorkspace(Workspace workspace, CommandContext commandContext) {
        WorkspaceEntity sharedWorkspace = null;
        if (StringUtils.isNotEmpty(workspace.getSharedWorkspaceId())) {
            DesignEngineConfiguration designEngineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
            WorkspaceEntity potentialSharedWorkspace = designEngineConfiguration.getEntityManagers().getWorkspaceEntityManager().findById(workspace.getSharedWorkspaceId());

            boolean hasAccess = false;
            // Links are read only for a private shared workspace with validation on. The loop
            // keeps going after a match, which does not change the outcome.
            if (validateSharedWorkspaceAccess && potentialSharedWorkspace.isPrivate()) {
                List<DesignIdentityLinkEntity> workspaceIdentityLinks = designEngineConfiguration.getEntityManagers()
                        .getIdentityLinkEntityManager()
                        .findIdentityLinksByScopeIdAndScopeType(potentialSharedWorkspace.getId(), "workspace");

                for (DesignIdentityLinkEntity designIdentityLinkEntity : workspaceIdentityLinks) {
                    if (!"reader".equals(designIdentityLinkEntity.getType())) {
                        // An empty link user id never matches, and a null importUserId never
                        // equals a stored user id.
                        if (StringUtils.isNotEmpty(designIdentityLinkEntity.getUserId()) && designIdentityLinkEntity.getUserId().equals(importUserId)) {
                            hasAccess = true;

                        } else if (importUserGroupKeys != null && !importUserGroupKeys.isEmpty()) {
                            if (StringUtils.isNotEmpty(designIdentityLinkEntity.getGroupId()) && importUserGroupKeys.contains(designIdentityLinkEntity.getGroupId())) {
                                hasAccess = true;
                            }
                        }
                    }
                }
            }

            // With validation off, the shared workspace is always returned. With it on, it is
            // returned when it is public or when a link above granted access. A null result makes
            // models flagged as shared land in the main workspace.
            if (!validateSharedWorkspaceAccess || !potentialSharedWorkspace.isPrivate() || hasAccess) {
                sharedWorkspace = potentialSharedWorkspace;
            }
        }
        return sharedWorkspace;
    }

    protected Model createNewModel(ImportModel importModel, Workspace workspace, Workspace sharedWorkspace, ModelEntityManager modelEntityManager,
            CommandContext commandContext) {

        // Uses the key from the file; renewKeyAndCreateNewModel calls the other overload with a
        // fresh key.
        return createNewModel(importModel, importModel.getKey(), workspace, sharedWorkspace, modelEntityManager, commandContext);
    }

    /**
     * Builds, validates and inserts a new version-1 model. It then attaches tags and, for shared
     * models tied to an app, a relation to that app.
     */
    protected Model createNewModel(ImportModel importModel, String key, Workspace workspace, Workspace sharedWorkspace, ModelEntityManager modelEntityManager, CommandContext commandContext) {
        ModelType type = importModel.getModelType();

        // A package model must match the package kind the main workspace allows. This check uses
        // the main workspace even for models that will be placed in the shared workspace.
        if (PackageType.isPackageModel(type) && !type.matches(workspace.getAllowedPackageType().modelType())) {
            throw new FlowableForbiddenException("Not allowed to import " + type + " model. "
                    + "Workspace " + workspace.getKey() + " in tenant " + workspace.getTenantId() + " only allows " + workspace.getAllowedPackageType() + " packages");
        }

        // Checked on the key actually used, so a renewed key is validated too.
        if (KeyUtil.isKeyInvalid(key)) {
            throw new FlowableIllegalArgumentException(type + " model from " + importModel.getFilename() + " has an invalid key. It contains invalid characters.");
        }

        ModelEntity model = modelEntityManager.create();
        String visibility = type.defaultVisibility();

        model.setKey(key);
        model.setVersion(1);
        model.setModelType(type);
        model.setVisibility(visibility);
        // The name falls back to the key when blank. The description is cut to its first 4000
        // characters, and a null description stays null.
        model.setName(StringUtils.defaultIfBlank(importModel.getName(), key));
        model.setDescription(StringUtils.left(importModel.getDescription(), 4000));
        model.setModelJsonNode(importModel.getContent());
        model.setPaletteDefinitionKey(importModel.getPaletteDefinitionKey());

        if (PackageType.isPackageModel(type)) {
            // Only package models carry a palette category, chosen from the categories the tenant
            // has.
            model.setPaletteDefinitionCategory(determinePaletteDefinitionCategory(importModel, workspace.getTenantId(), commandContext));
        }

        model.setTemplate(importModel.isUseAsModelTemplate());
        model.setModelSvg(importModel.getModelSvg());
        model.setCreated(commandContext.getClock().getCurrentTime());
        // The creator comes from the current authentication, not from importUserId, and
        // lastUpdated and lastUpdatedBy copy the creation values.
        model.setCreatedBy(Authentication.getAuthenticatedUserId());
        model.setLastUpdated(model.getCreated());
        model.setLastUpdatedBy(model.getCreatedBy());

        // The shared workspace is used only when it was resolved and the file flagged the model as
        // shared; otherwise the model goes to the main workspace.
        if (sharedWorkspace != null && importModel.isFromSharedWorkspace()) {
            model.setWorkspace(sharedWorkspace);
        } else {
            model.setWorkspace(workspace);
        }

        // Locking, metadata sync and validation all happen before the insert, so the inserted
        // entity already carries its validation status.
        ModelLockingUtil.lockIfAutoLockOnCreateIsEnabled(model, commandContext);
        ModelMetadataUtil.syncMetadataModelAndModelNode(model, true, true, true);
        ModelValidationResult result = ModelValidatorImpl.validate(model, commandContext);
        model.setValidationStatus(result.getValidationStatus());

        modelEntityManager.insert(model);

        // Tags are set after the insert because the tag command needs the model id. Without tags,
        // the model gets an empty collection.
        Collection<String> tags = importModel.getTags();
        Collection<ModelTag> newModelTags;
        if (tags != null && !tags.isEmpty()) {
            newModelTags = new SetModelTagsForModelAndTenantId(tags, model.getId(), model.getTenantId()).execute(commandContext);
        } else {
            newModelTags = new ArrayList<>();
        }
        model.setTags(newModelTags);

        // A shared model that names an app is linked to that app in the shared workspace. If the
        // app is missing, it is created there as a public model with the given key and name.
        if (sharedWorkspace != null && importModel.isFromSharedWorkspace() && StringUtils.isNotEmpty(importModel.getAppKey())) {
            ModelRelationSession modelRelationSession = commandContext.getSession(ModelRelationSession.class);
            ModelEntity appModelEntity = modelEntityManager.findModelByKeyTypeAndWorkspaceId(importModel.getAppKey(), ModelType.app, sharedWorkspace.getId());
            if (appModelEntity != null) {
                modelRelationSession.createRelation(appModelEntity, model);
            } else {
                Model newAppModel = modelService.createModelBuilder()
                        .key(importModel.getAppKey())
                        .type(ModelType.app)
                        .name(importModel.getAppName())
                        .workspaceId(sharedWorkspace.getId())
                        .publicModel()
                        .create();
                modelRelationSession.createRelation(newAppModel, model);
            }
            
        }

        return model;
    }

    /**
     * Keeps the imported category when the tenant has it; otherwise it picks the first fallback
     * category the tenant has, and failing that the tenant's first category. For example, with
     * tenant categories x and y and a blank import value, engage is tried, then each fallback, and
     * if none exists x is chosen. With no tenant categories, the imported value or engage is
     * returned unchecked.
     */
    protected String determinePaletteDefinitionCategory(ImportModel importModel, String tenantId, CommandContext commandContext) {
        String paletteDefinitionCategory = StringUtils.defaultIfBlank(importModel.getPaletteDefinitionCategory(), "engage");
        List<String> paletteDefinitionCategories = CommandContextUtil.getPaletteRepositoryService(commandContext).getPaletteDefinitionCategories(tenantId);
        if (!paletteDefinitionCategories.contains(paletteDefinitionCategory)) {
            for (String fallbackPaletteDefinitionCategory : PaletteUtil.FALLBACK_PALETTE_DEFINITION_CATEGORIES) {
                if (paletteDefinitionCategories.contains(fallbackPaletteDefinitionCategory)) {
                    paletteDefinitionCategory = fallbackPaletteDefinitionCategory;
                    break;
                }
            }
        }
        
        if (!paletteDefinitionCategories.contains(paletteDefinitionCategory) && !paletteDefinitionCategories.isEmpty()) {
            paletteDefinitionCategory = paletteDefinitionCategories.get(0);
        }
        return paletteDefinitionCategory;
    }

    /**
     * The new key is searched in the workspace where the model will land, using the same
     * shared-or-main rule as createNewModel. The mapping is recorded before creation so later
     * reference rewriting can use it.
     */
    protected Model renewKeyAndCreateNewModel(ModelEntity matchingModel, ImportModel importModel, ModelEntityManager modelEntityManager,
            CommandContext commandContext, ImportModelCache modelCache) {

        String oldKey = matchingModel.getKey();
        ModelType modelType = matchingModel.getModelType();
        Workspace workspace = null;
        if (modelCache.sharedWorkspace != null && importModel.isFromSharedWorkspace()) {
            workspace = modelCache.sharedWorkspace;
        } else {
            workspace = modelCache.workspace;
        }
        String newKey = findNewKey(oldKey, modelType, workspace, modelEntityManager);
        // Mappings are kept per type, so the same old key renewed for two types keeps two separate
        // entries.
        modelCache.addRenewedKey(oldKey, newKey, modelType);

        return createNewModel(importModel, newKey, modelCache.workspace, modelCache.sharedWorkspace, modelEntityManager, commandContext);
    }

    protected String findNewKey(String existingKey, ModelType modelType, Workspace workspace, ModelEntityManager modelEntityManager) {
        // Hands the search for an unused key in that workspace to ModelUtil.
        return ModelUtil.findNewKey(existingKey, modelType, workspace.getId(), modelEntityManager);
    }

    /**
     * Rewrites a stored model in place with the imported data after saving a history copy of its
     * current state, and raises its version by one.
     */
    protected void overwriteModel(ModelEntity existingModel, ImportModel importModel, CommandContext commandContext, String comment) {
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelHistoryEntityManager historyEntityManager = engineConfiguration.getEntityManagers().getModelHistoryEntityManager();

        // The permission check runs first, so a refused overwrite throws before any history copy
        // is created.
        ModelLockingUtil.validatePermissionForModelImportOverwrite(existingModel, importUserId, engineConfiguration);

        // The copy is taken before any field changes, so the history holds the version being
        // replaced.
        ModelHistoryEntity historyCopy = historyEntityManager.createCopy(existingModel);
        historyCopy.setComment(comment);
        historyEntityManager.insert(historyCopy);

        existingModel.setVersion(existingModel.getVersion() + 1);

        // A blank imported name keeps the stored name. Description, JSON, palette key, template
        // flag and SVG are replaced even when the import leaves them null.
        if (StringUtils.isNotBlank(importModel.getName())) {
            existingModel.setName(importModel.getName());
        }
        existingModel.setDescription(importModel.getDescription());
        existingModel.setModelJsonNode(importModel.getContent());
        existingModel.setPaletteDefinitionKey(importModel.getPaletteDefinitionKey());

        if (PackageType.isPackageModel(existingModel)) {
            existingModel.setPaletteDefinitionCategory(determinePaletteDefinitionCategory(importModel, existingModel.getTenantId(), commandContext));
        }

        existingModel.setTemplate(importModel.isUseAsModelTemplate());
        existingModel.setModelSvg(importModel.getModelSvg());
        existingModel.setLastUpdated(commandContext.getClock().getCurrentTime());
        existingModel.setLastUpdatedBy(Authentication.getAuthenticatedUserId());
        ModelMetadataUtil.syncMetadataModelAndModelNode(existingModel, true, true, true);

        // Update tags
        Collection<String> tags = importModel.getTags();
        // Non-empty imported tags replace the stored ones, an empty import clears any stored tags,
        // and if both are empty the collection is kept. The stored tags must already be loaded,
        // which is why importModels asks for tags whenever overwriting is possible.
        Collection<ModelTag> modelTags = existingModel.getTags();
        if (tags != null && !tags.isEmpty()) {
            modelTags = new SetModelTagsForModelAndTenantId(tags, existingModel.getId(), existingModel.getTenantId()).execute(commandContext);
        } else if (!existingModel.getTags().isEmpty()) {
            modelTags = new SetModelTagsForModelAndTenantId(Collections.emptyList(), existingModel.getId(), existingModel.getTenantId()).execute(commandContext);
        }
        existingModel.setTags(modelTags);
    }

    /**
     * The Context handed to ScopedModelImporters. While files are read, it collects import models
     * keyed by type and key, resource files keyed by id, and a free-form store. While importModels
     * runs, it then holds the stored models found for those keys, the targeted package's
     * references, and any renewed keys.
     */
    protected static class ImportModelCache implements ScopedModelImporter.Context {

        protected final Workspace workspace;
        protected final Workspace sharedWorkspace;
        protected final PackageType importPackageType; // Null when no package type is given

        // Used to validate that only one package model is added to the import
        protected ImportModel importPackageModel;
        /**
         * One entry per type and key; importers retrieve and fill the same entry across files.
         */
        protected final Map<Pair<ModelType, String>, ImportModel> importModelsByTypeAndKey = new HashMap<>();
        /**
         * Created lazily and keyed by resource id, so a later request for the same id reuses the
         * first file.
         */
        protected Map<String, ModelResourceFile> modelResourceFiles;
        /**
         * Filled by loadDatabaseModelCache and null before that, so getDatabaseModel needs that
         * call first.
         */
        protected Map<Pair<ModelType, String>, ModelEntity> databaseModelCache;
        /**
         * Types and keys of the models the targeted existing package already relates to; empty
         * unless existingModel is a package.
         */
        protected ModelReferences existingModelReferences;

        // Existing model targeted by the import, null if there is none.
        // Whether this model is a package can be checked using the PackageType
        protected ModelEntity existingModel;

        // Entity is needed when you import models within an app
        protected ModelEntity packageModel;

        // Tracks the new keys per old key when keys are renewed
        protected Map<ModelType, Map<String, String>> oldModelKeyToNewModelKey;

        /**
         * Set by the outer importer before each importer call; getOrCreateImportModel reads the
         * filename from it.
         */
        protected ScopedModelImporter.Content currentContent;

        /**
         * Scratch space importers can use to share values between files, created on the first put.
         */
        protected Map<String, Object> store;

        /**
         * packageModel and existingModel may be the same entity, as when a package is selected
         * together with a package type.
         */
        protected ImportModelCache(ModelEntity packageModel, ModelEntity existingModel, Workspace workspace,
                Workspace sharedWorkspace, PackageType importPackageType) {
            this.packageModel = packageModel;
            this.existingModel = existingModel;
            this.workspace = workspace;
            this.sharedWorkspace = sharedWorkspace;
            this.importPackageType = importPackageType;
        }

        protected static ImportModelCache forPackage(ModelEntity packageModel, Workspace workspace,
                Workspace sharedWorkspace) {
            // A package cache requires a model whose type is a package.
            if (!PackageType.isPackageModel(packageModel)) {
                throw new FlowableException("Programmatic error. Trying to create import model cache for package using model "
                        + packageModel.getModelType());
            }

            return new ImportModelCache(packageModel, null, workspace, sharedWorkspace, null);
        }

        protected static ImportModelCache forModel(ModelEntity model, Workspace workspace, Workspace sharedWorkspace) {
            // Targets one model to overwrite, with no package owner and no package type.
            return new ImportModelCache(null, model, workspace, sharedWorkspace, null);
        }

        protected static ImportModelCache forWorkspace(Workspace workspace, Workspace sharedWorkspace, PackageType packageType) {
            // Plain workspace import; the package type may be null.
            return new ImportModelCache(null, null, workspace, sharedWorkspace, packageType);
        }

        @Override
        public boolean isPackageImport() {
            // True only when the import was started with a package type.
            return importPackageType != null;
        }

        @Override
        public boolean hasImportModel(String modelKey, ModelType modelType) {
            return importModelsByTypeAndKey.containsKey(Pair.of(modelType, modelKey));
        }

        @Override
        public ScopedModelImporter.ImportModel getOrCreateImportModel(String modelKey, ModelType modelType) {
            // Palette models cannot be imported into a selected package model.
            if (ModelType.palette.matches(modelType) && PackageType.isPackageModel(packageModel)) {
                throw new FlowableIllegalArgumentException("Not allowed to import a palette model within " + packageModel.getModelType() + " model");
            }

            Pair<ModelType, String> pair = Pair.of(modelType, modelKey);
            ImportModel model = importModelsByTypeAndKey.get(pair);

            // The first request creates the model and registers it under its type and key, taking
            // the current file's name. Later requests for the same pair return that instance with
            // its original filename.
            if (model == null) {
                model = new ImportModel();
                model.setModelType(modelType);
                model.setKey(modelKey);
                model.setFilename(currentContent.getFilename());
                addImportModel(model);
            }

            return model;
        }

        @Override
        public ScopedModelImporter.ImportResource getOrCreateImportResource(String resourceId, String type) {
            // Files are reused by id, so the type given on later calls for the same id is ignored.
            ModelResourceFile file = modelResourceFiles != null ? modelResourceFiles.get(resourceId) : null;

            if (file == null) {
                file = new ModelResourceFile();
                file.setId(resourceId);
                file.setType(type);
                addModelResourceFile(file);
            }

            return file;
        }

        @Override
        public ScopedModelImporter.Content getContent() {
            return currentContent;
        }

        public void setCurrentContent(ScopedModelImporter.Content currentContent) {
            this.currentContent = currentContent;
        }

        @Override
        public Workspace getWorkspace() {
            return workspace;
        }

        @Override
        public String getWorkspaceKey() {
            return workspace.getKey();
        }

        @Override
        public String getTenantId() {
            return workspace.getTenantId();
        }

        @Override
        public void putInStore(String key, Object value) {
            if (store == null) {
                store = new HashMap<>();
            }
            store.put(key, value);
        }

        @Override
        public Object getFromStore(String key) {
            return store == null ? null : store.get(key);
        }

        protected void addImportModel(ImportModel model) {
            // Enforces the package rules when adding: a package model must match the import's
            // package type if one was given, and only one package model is allowed per import.
            PackageType packageType = PackageType.from(model.getModelType());
            if (packageType != null) {
                // E.g. APP file cannot be added to an import of a CASE, because it is package-specific
                if (importPackageType != null && importPackageType != packageType) {
                    throw new FlowableForbiddenException("Not allowed to import " + packageType + " model into " + importPackageType + " model");

                // Can only handle one package at a time
                } else if (importPackageModel != null) {
                    throw new FlowableIllegalStateException("Cannot import multiple package models. Already found " + importPackageModel.getModelType() + " model " + importPackageModel.getKey() 
                                    + ". Trying to also add " + model.getModelType() + " model " + model.getKey());
                }
                importPackageModel = model;
            }

            // A second model with the same pair would replace the earlier entry, but
            // getOrCreateImportModel adds only pairs that are not yet present.
            importModelsByTypeAndKey.put(Pair.of(model.getModelType(), model.getKey()), model);
        }

        protected void addModelResourceFile(ModelResourceFile modelResourceFile) {
            if (modelResourceFiles == null) {
                modelResourceFiles = new HashMap<>();
            }
            modelResourceFiles.put(modelResourceFile.getId(), modelResourceFile);
        }

        protected ModelResourceFile getTemplateFile(String id) {
            // Returns a file only if it was registered with type template-file; any other type
            // under the same id gives null.
            ModelResourceFile modelResourceFile = modelResourceFiles != null ? modelResourceFiles.get(id) : null;
			if (modelResourceFile != null && "template-file".equals(modelResourceFile.getType())) {
				return modelResourceFile;
			}
            return null;
        }

        /**
         * Builds a fresh list of the document-file entries on each call, in the undefined order of
         * the HashMap.
         */
        protected List<ModelResourceFile> getPackageDocumentResourceFiles() {
            if (modelResourceFiles == null) {
                return Collections.emptyList();
            }
            List<ModelResourceFile> modelResourceFileList = new ArrayList<>();
            for (ModelResourceFile modelResourceFile : modelResourceFiles.values()) {
                if (modelResourceFile.getType().equals("document-file")) {
                    modelResourceFileList.add(modelResourceFile);
                }
            }
            return modelResourceFileList;
        }

        protected boolean hasModelsToImport() {
            return !importModelsByTypeAndKey.isEmpty();
        }

        protected int numberOfModelsToImport() {
            return importModelsByTypeAndKey.size();
        }

        /**
         * A live view of the map values, iterated in HashMap order.
         */
        protected Collection<ImportModel> getModelsToImport() {
            return importModelsByTypeAndKey.values();
        }

        /**
         * Looks up stored models that may clash with the import, choosing the workspace per model.
         * It also loads the references of the existing package.
         */
        protected void loadDatabaseModelCache(boolean includeModelTagsForCachedModels, CommandContext commandContext) {
            if (importModelsByTypeAndKey.isEmpty()) {
                // An immutable empty map when nothing was collected.
                databaseModelCache = Collections.emptyMap();

            } else if (importModelsByTypeAndKey.size() == 1) {
                // With exactly one model, a single lookup by key and type is enough. It searches
                // the shared workspace for a model flagged as shared, otherwise the main workspace.
                ImportModel model = importModelsByTypeAndKey.values().iterator().next();
                String lookupWorkspaceId = sharedWorkspace != null && model.isFromSharedWorkspace() ? sharedWorkspace.getId() : workspace.getId();
                ModelEntity dbModel = CommandContextUtil.getModelEntityManager(commandContext)
                        .findModelByKeyTypeAndWorkspaceId(model.getKey(), model.getModelType(), lookupWorkspaceId, includeModelTagsForCachedModels);
                if (dbModel != null) {
                    databaseModelCache = Collections.singletonMap(Pair.of(model.getModelType(), dbModel.getKey()), dbModel);
                } else {
                    databaseModelCache = Collections.emptyMap();
                }

            } else {
                // Keys are split by target workspace: models flagged as shared are looked up in
                // the shared workspace, all others in the main one. The query is by key only, so
                // stored models of other types with a matching key also land in the cache under
                // their own type, and they do not disturb lookups by type and key.
                Collection<String> modelKeys = new HashSet<>(calculateMapOrSetCapacity(numberOfModelsToImport()));
                Collection<String> sharedWorkspaceModelKeys = new HashSet<>();
                
                for (Pair<ModelType, String> typeAndKeyPair : importModelsByTypeAndKey.keySet()) {
                    String modelKey = typeAndKeyPair.getValue();
                    ImportModel importModel = importModelsByTypeAndKey.get(typeAndKeyPair);
                    
                    if (sharedWorkspace != null && importModel.isFromSharedWorkspace()) {
                        sharedWorkspaceModelKeys.add(modelKey);
                    } else {
                        modelKeys.add(modelKey);
                    }
                }

                List<ModelEntity> dbModels = CommandContextUtil.getModelEntityManager(commandContext)
                        .findModelsByKeysAndWorkspaceId(modelKeys, workspace.getId(), includeModelTagsForCachedModels);

                // Replaces the cache with a mutable HashMap so the shared workspace results can be
                // added to it.
                setDatabaseModelCache(dbModels);

                if (!sharedWorkspaceModelKeys.isEmpty()) {
                    List<ModelEntity> dbSharedWorkspaceModels = CommandContextUtil.getModelEntityManager(commandContext)
                            .findModelsByKeysAndWorkspaceId(sharedWorkspaceModelKeys, sharedWorkspace.getId(), includeModelTagsForCachedModels);

                    // A shared model with the same type and key as a main-workspace model replaces
                    // that entry.
                    for (ModelEntity dbSharedWorkspaceModel : dbSharedWorkspaceModels) {
                        databaseModelCache.put(Pair.of(dbSharedWorkspaceModel.getModelType(), dbSharedWorkspaceModel.getKey()), dbSharedWorkspaceModel);
                    }
                }
            }

            // Rebuilt on every call, so the references reflect only the current existingModel.
            existingModelReferences = new ModelReferencesImpl();
            if (PackageType.isPackageModel(existingModel)) {
                for (ModelRelationEntity relation : CommandContextUtil.getModelRelationEntityManager(commandContext)
                        .findModelRelationsByPackageModelId(existingModel.getId())) {
                    existingModelReferences.addModelReference(relation.getModelType(), relation.getModelKey());
                }
            }
        }

        protected void setDatabaseModelCache(List<ModelEntity> models) {
            // Sized from the result count so the map does not rehash while it is being filled.
            databaseModelCache = new HashMap<>(calculateMapOrSetCapacity(models.size()));
            for (ModelEntity dbModel : models) {
                databaseModelCache.put(Pair.of(dbModel.getModelType(), dbModel.getKey()), dbModel);
            }
        }

        protected ModelEntity getDatabaseModel(String key, ModelType type) {
            // Null when no stored model with that type and key was found.
            return databaseModelCache.get(Pair.of(type, key));

        }

        protected boolean hasRenewedKeys() {
            // True once any key has been renewed in this import.
            return oldModelKeyToNewModelKey != null;
        }

        protected void addRenewedKey(String oldKey, String newKey, ModelType modelType) {
            if (oldModelKeyToNewModelKey == null) {
                // Created on the first renewal, which is what makes hasRenewedKeys turn true.
                oldModelKeyToNewModelKey = new EnumMap<>(ModelType.class);
            }
            oldModelKeyToNewModelKey.computeIfAbsent(modelType, key -> new HashMap<>()).put(oldKey, newKey);
        }

        /**
         * Falls back to the old key when no renewal is recorded for that type and key. For
         * example, with case order renewed to newOrder, (case, order) gives newOrder while (form,
         * order) gives order.
         */
        protected String getNewKeyForOldKey(ModelType modelType, String oldKey) {
            if (oldModelKeyToNewModelKey == null) {
                return oldKey;
            } else {
                return oldModelKeyToNewModelKey.getOrDefault(modelType, Collections.emptyMap()).getOrDefault(oldKey, oldKey);
            }
        }

        protected boolean hasExistingModelReference(ModelType modelType, String modelKey) {
            // False until loadDatabaseModelCache has filled the references.
            return existingModelReferences != null && existingModelReferences.hasModelReference(modelType, modelKey);
        }
    }

    /**
     * Gives a HashMap or HashSet capacity that holds expectedSize entries without resizing at the
     * default 0.75 load factor. For example, 2 gives 3, and 8 gives 8/0.75+1 = 11.67, truncated to
     * 11.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    private static int calculateMapOrSetCapacity(int expectedSize) {
        if (expectedSize < 3) {
            return expectedSize + 1;
        }

        return (int) (expectedSize / 0.75f + 1.0f);
    }

    /**
     * Mutable description of one model, assembled by importers from one or more files and read by
     * importModels when it creates or overwrites a model.
     */
    public static class ImportModel implements ScopedModelImporter.ImportModel {

        protected String filename;
        protected String key;
        protected ModelType modelType;
        protected String name;
        protected String description;
        protected JsonNode content;
        protected String modelSvg;
        protected ModelReferences modelReferences;
        /**
         * Null until a tag is added; createNewModel and overwriteModel treat null and empty alike.
         */
        protected Collection<String> tags;
        /**
         * Picks the shared workspace for both lookup and creation, when one was resolved.
         */
        protected boolean fromSharedWorkspace;
        /**
         * Together with fromSharedWorkspace, names the app in the shared workspace that the new
         * model is linked to.
         */
        protected String appKey;
        protected String appName;
        protected String paletteDefinitionKey;
        protected String paletteDefinitionCategory;
        protected boolean useAsModelTemplate;
        /**
         * importModels skips plugin models entirely.
         */
        protected boolean useAsPluginModel;

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        @Override
        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        @Override
        public ModelType getModelType() {
            return modelType;
        }

        public void setModelType(ModelType modelType) {
            this.modelType = modelType;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public JsonNode getContent() {
            return content;
        }

        @Override
        public void setContent(JsonNode content) {
            this.content = content;
        }

        public String getModelSvg() {
            return modelSvg;
        }

        @Override
        public void setModelSvg(String modelSvg) {
            this.modelSvg = modelSvg;
        }

        public ModelReferences getModelReferences() {
            return modelReferences;
        }

        @Override
        public void addModelReference(ModelType modelType, String key) {
            // The references collection is created on first use, so it stays null for a model with
            // no references.
            if (modelReferences == null) {
                modelReferences = new ModelReferencesImpl();
            }
            modelReferences.addModelReference(modelType, key);
        }

        public Collection<String> getTags() {
            return tags;
        }

        @Override
        public void addTag(String tag) {
            // Empty or null tags are ignored, and the LinkedHashSet drops duplicates while keeping
            // insertion order.
            if (StringUtils.isNotEmpty(tag)) {
                if (tags == null) {
                    tags = new LinkedHashSet<>();
                }
                tags.add(tag);
            }
        }

        /**
         * Replaces the collection as given, without the filtering that addTag applies.
         */
        public void setTags(Collection<String> tags) {
            this.tags = tags;
        }

        public boolean isFromSharedWorkspace() {
            return fromSharedWorkspace;
        }

        @Override
        public void fromSharedWorkspace() {
            fromSharedWorkspace = true;
        }

        public String getPaletteDefinitionKey() {
            return paletteDefinitionKey;
        }
        
        public String getAppKey() {
            return appKey;
        }
        
        @Override
        public void setAppKey(String appKey) {
            this.appKey = appKey;
        }
        
        public String getAppName() {
            return appName;
        }
        
        @Override
        public void setAppName(String appName) {
            this.appName = appName;
        }

        @Override
        public void setPaletteDefinitionKey(String paletteDefinitionKey) {
            this.paletteDefinitionKey = paletteDefinitionKey;
        }

        public String getPaletteDefinitionCategory() {
            return paletteDefinitionCategory;
        }

        @Override
        public void setPaletteDefinitionCategory(String paletteDefinitionCategory) {
            this.paletteDefinitionCategory = paletteDefinitionCategory;
        }

        @Override
        public void useAsModelTemplate() {
            this.useAsModelTemplate = true;
        }

        public boolean isUseAsModelTemplate() {
            return useAsModelTemplate;
        }

        @Override
        public void markAsPluginModel() {
            this.useAsPluginModel = true;
        }

        public boolean isUseAsPluginModel() {
            return useAsPluginModel;
        }
    }

    /**
     * A resource file collected from the import. importModels stores only files of type
     * template-file, as template resources, and document-file, as package documents; files of any
     * other type are collected but never stored.
     */
    public static class ModelResourceFile implements ScopedModelImporter.ImportResource {

        protected String id;
        protected String name;
        protected String type;
        protected String resourceType;
        /**
         * Null content makes handlePackageDocuments skip a document.
         */
        protected byte[] content;

        /**
         * Instants are converted to Date when written onto a stored resource.
         */
        protected Instant creationTime;
        protected String creatorId;
        protected Instant updateTime;
        protected String updaterId;

        @Override
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        @Override
        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        @Override
        public void setType(String type) {
            this.type = type;
        }

        public String getResourceType() {
            return resourceType;
        }

        @Override
        public void setResourceType(String resourceType) {
            this.resourceType = resourceType;
        }

        public byte[] getContent() {
            return content;
        }

        @Override
        public void setContent(byte[] content) {
            this.content = content;
        }

        public Instant getCreationTime() {
            return creationTime;
        }

        @Override
        public void setCreationTime(Instant creationTime) {
            this.creationTime = creationTime;
        }

        public void setCreatorId(String creatorId) {
            this.creatorId = creatorId;
        }

        public String getCreatorId() {
            return creatorId;
        }

        public void setUpdateTime(Instant updateTime) {
            this.updateTime = updateTime;
        }

        public Instant getUpdateTime() {
            return updateTime;
        }

        public void setUpdaterId(String updaterId) {
            this.updaterId = updaterId;
        }

        public String getUpdaterId() {
            return updaterId;
        }
    }
    
    /**
     * Gives importers the current file in the form they need. Every accessor reads the same stream
     * to its end, so a second read of one file only sees what the first read left. The stream is
     * not closed here.
     */
    protected class InputStreamContent implements ScopedModelImporter.Content {

        protected final String filename;
        protected final InputStream stream;

        protected InputStreamContent(String filename, InputStream stream) {
            this.filename = filename;
            this.stream = stream;
        }

        @Override
        public String getFilename() {
            return filename;
        }

        @Override
        public String asString() {
            return readString(stream);
        }

        @Override
        public JsonNode asJson() {
            return readJson(stream);
        }

        @Override
        public byte[] asByteArray() {
            return readByteArray(stream);
        }
    }

    /**
     * A null strategy, the default, makes any unhandled clash fail with a conflict.
     */
    protected enum ImportStrategy {
        
        // Overwrites existing models, creating a new model version in the database
        overwriteOnClash,
        
        // Similar to overwriteOnClash, but does nothing if the content is the same
        overwriteOnClashIgnoreIfMatching,
        
        // Creates a new model with a new key if a model with the given key already exists
        renewKeyOnClash;
    }

}
