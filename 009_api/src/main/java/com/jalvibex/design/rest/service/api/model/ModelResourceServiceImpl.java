/*
 * Creates design models from REST requests and keeps an app model's page list in step with the
 * page models created or deleted under it. The parent-aware createModel checks nesting rules,
 * delegates to the workspace/tenant overload, links the new model to its parent and, for a page
 * under an app, appends the page to the app's JSON. The workspace/tenant overload either clones a
 * template, when a template key is given, or validates palette, related-model, visibility and
 * content fields and builds a fresh model. getModelDetailsState works out, for the current user,
 * which locking, editing and migration states apply to a model.
 */
package com.jalvibex.design.rest.service.api.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelBuilder;
import com.jalvibex.design.engine.api.runtime.ModelCloner;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.design.rest.service.api.model.service.LiquibaseModelResourceService;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.palette.api.PaletteRepositoryService;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ModelResourceServiceImpl implements ModelResourceService {
    
    /**
     * All collaborators are injected through the constructor; engineConfiguration is used only to
     * reach the model locking service and the migration service.
     */
    protected final ModelService modelService;
    protected final PaletteRepositoryService paletteRepositoryService;
    protected final LiquibaseModelResourceService liquibaseModelResourceService;
    protected final ModelPermissionService modelPermissionService;
    protected final DesignEngineConfiguration engineConfiguration;
    
    public ModelResourceServiceImpl(ModelService modelService, PaletteRepositoryService paletteRepositoryService, 
            LiquibaseModelResourceService liquibaseModelResourceService, ModelPermissionService modelPermissionService,
            DesignEngineConfiguration engineConfiguration) {
        this.modelService = modelService;
        this.paletteRepositoryService = paletteRepositoryService;
        this.liquibaseModelResourceService = liquibaseModelResourceService;
        this.modelPermissionService = modelPermissionService;
        this.engineConfiguration = engineConfiguration;
    }
    
    /**
     * Transactional so that creating the model, adding the parent relation and any app JSON update
     * commit or roll back as one unit.
     */
    @Transactional
    @Override
    public Model createModel(Model parentModel, ModelCreateRequest request) {
        ModelType requestModelType = request.getType();
        // Nesting rules apply only when the parent is a package: a package inside a package is
        // rejected, and a pluginTask is accepted only under a plugin package. Under a non-package
        // parent no type restriction is checked here.
        if (PackageType.isPackageModel(parentModel)) {

            // packages cannot be created within packages
            if (PackageType.isPackageModel(requestModelType)) {
                throw new FlowableForbiddenException("Creating " + requestModelType + " model within " + parentModel.getModelType() + " model is not allowed");
            }

            // plugin tasks can only be created directly in plugins
            if (requestModelType == ModelType.pluginTask && !PackageType.plugin.matches(parentModel)) {
                throw new FlowableForbiddenException("Creating " + requestModelType + " model within " + parentModel.getModelType() + " model is not allowed");
            }
        }

        // The new model takes the parent's workspace and tenant. The relation is added after
        // creation because it needs the new model's id.
        Model newModel = createModel(parentModel.getWorkspaceId(), parentModel.getTenantId(), request);
        modelService.addModelRelation(parentModel.getId(), newModel.getId());

        // If we create a page in the context of an app, make sure to update the referenced json
        if (ModelType.app.matches(parentModel) && newModel.getModelType() == ModelType.page) {
            addPageToAppJson(parentModel, newModel);
        }

        return newModel;
    }

    @Override
    @Transactional
    public Model createModel(Workspace workspace, ModelCreateRequest request) {
        return createModel(workspace.getId(), workspace.getTenantId(), request);
    }
    
    /**
     * For non-package types the requested category is returned unchanged, possibly null, and only
     * the key is checked; an empty key fails only if the type supports palettes. For package types
     * the category must be non-empty and listed among the tenant's palette definition categories.
     */
    protected String determinePaletteDefinitionCategory(ModelCreateRequest request, String tenantId) {
        String paletteDefinitionCategory = request.getPaletteDefinitionCategory();
        
        if (!PackageType.isPackageModel(request.getType())) {
            String paletteDefinitionKey = request.getPaletteDefinitionKey();
            if (StringUtils.isEmpty(paletteDefinitionKey)) {
                if (PaletteUtil.supportsPalette(request.getType())) {
                    throw new FlowableIllegalArgumentException("Empty palette definition key passed");
                }
            }
            
        } else {
            if (StringUtils.isEmpty(paletteDefinitionCategory)
                    || !paletteRepositoryService.getPaletteDefinitionCategories(tenantId).contains(paletteDefinitionCategory)) {
                throw new FlowableIllegalArgumentException("Invalid palette category passed: " + paletteDefinitionCategory);
            }
        }

        return paletteDefinitionCategory;
    }
    
    /**
     * Shared by both public overloads and has no transaction of its own, so it runs inside theirs
     * when reached through them. Palette models are refused first. A non-empty template key then
     * diverts to the cloning path, which runs its own palette validation.
     */
    public Model createModel(String workspaceId, String tenantId, ModelCreateRequest request) {
        if (ModelType.palette.matches(request.getType())) {
            throw new FlowableForbiddenException("Not allowed to create palette model");
        }
        
        if (StringUtils.isNotEmpty(request.getModelTemplateKey())) {
            return createModelUsingModelTemplate(workspaceId, tenantId, request);
        }
        
        // The category is validated before the builder is created, so bad input fails before any
        // builder call.
        String paletteDefinitionCategory = determinePaletteDefinitionCategory(request, tenantId);
        
        ModelBuilder modelBuilder = modelService.createModelBuilder()
                .key(request.getKey())
                .type(request.getType())
                .name(request.getName())
                .description(request.getDescription())
                .paletteDefinitionCategory(paletteDefinitionCategory)
                .paletteDefinitionKey(request.getPaletteDefinitionKey())
                .workspaceId(workspaceId);
        
        // Related key and type must come together. An empty-string key counts as absent, so an
        // empty key with a type set is rejected like a missing key.
        if (StringUtils.isNotEmpty(request.getRelatedModelKey())) {
            if (request.getRelatedModelType() == null) {
                throw new FlowableIllegalArgumentException("Related model type is required when using related model key");
            }
            
            modelBuilder.relatedModelKey(request.getRelatedModelKey())
                    .relatedModelType(request.getRelatedModelType());
        } else if (request.getRelatedModelType() != null) {
            throw new FlowableIllegalArgumentException("Related model key is required when using related model type");
        }

        if (request.isUseAsModelTemplate()) {
            modelBuilder.useAsModelTemplate();
        }
        
        // A null visibility leaves the builder's default. Any value other than the three exact
        // lowercase strings, for example "Public", is rejected.
        String visibility = request.getVisibility();
        if ("public".equals(visibility)) {
            modelBuilder.publicModel();
        } else if ("private".equals(visibility)) {
            modelBuilder.privateModel();
        } else if ("internal".equals(visibility)) {
            modelBuilder.internalModel();
        } else if (visibility != null) {
            throw new FlowableIllegalArgumentException("Visibility " + visibility + " is not supported");
        }
        modelBuilder.tags(request.getTags());

        // Both a missing content and a JSON null are skipped. Non-liquibase content must be a JSON
        // object and is stored as its string form, so an array such as [] is rejected. Liquibase
        // content is converted from the workspace, key and JSON by the liquibase service.
        JsonNode content = request.getContent();
        if (content != null && !content.isNull()) {
            if (request.getType() != ModelType.liquibase) {
                if (!content.isObject()) {
                    throw new FlowableIllegalArgumentException("Model content must be an object");
                }
                modelBuilder.content(content.toString());
            } else {
                modelBuilder.content(liquibaseModelResourceService.createLiquibaseContent(workspaceId, request.getKey(), content));
                
            }
        }

        return modelBuilder.create();
    }
    
    /**
     * The template is looked up by type and key among template models in the workspace, plus
     * shared and system workspaces and shared templates. The lookup runs before the content and
     * related-model checks, so an unknown key reports not-found even if content is also set. Those
     * checks test for null rather than emptiness, so an empty related key is rejected here, unlike
     * in createModel.
     */
    protected Model createModelUsingModelTemplate(String workspaceId, String tenantId, ModelCreateRequest request) {
        String paletteDefinitionCategory = determinePaletteDefinitionCategory(request, tenantId);
        
        String modelTemplateKey = request.getModelTemplateKey();
        Model modelTemplate = modelService.createModelQuery()
                .modelType(request.getType())
                .key(modelTemplateKey)
                .onlyTemplateModels()
                .workspaceId(workspaceId)
                .includeSharedWorkspaceModels()
                .includeSystemWorkspaceModels()
                .includeSharedModelTemplates()
                .singleResult();
        if (modelTemplate == null) {
            throw new FlowableObjectNotFoundException("Cannot find model template for " + request.getType() + " model with key " + modelTemplateKey);
        }

        if (request.getContent() != null) {
            throw new FlowableIllegalArgumentException("Creating a model using content is not supported when creating a model using a template");
        }

        if (request.getRelatedModelKey() != null) {
            throw new FlowableIllegalArgumentException("Creating a model using related model key is not supported when creating a model using a template");
        }

        if (request.getRelatedModelType() != null) {
            throw new FlowableIllegalArgumentException("Creating a model using related model type is not supported when creating a model using a template");
        }

        ModelCloner modelCloner = modelService.createModelCloner()
                .workspaceId(workspaceId)
                .cloneModelId(modelTemplate.getId())
                .key(request.getKey())
                .name(request.getName())
                .description(request.getDescription())
                .tags(request.getTags())
                .paletteDefinitionCategory(paletteDefinitionCategory)
                .paletteDefinitionKey(request.getPaletteDefinitionKey());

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

        if (!Objects.equals(modelTemplate.getWorkspaceId(), workspaceId)) {
            // If the model template is not in the workspace of the new model then the references are cloned as well
            modelCloner.cloneReferences();
        }

        return modelCloner.cloneModel();
    }

    /**
     * Returns an empty set when the current user lacks modeler permissions. With locking enabled,
     * lockingEnabled is always added, but editable is added only when the model is locked by the
     * current user. An unlocked model, where lockedBy is null, is therefore not editable. Without
     * locking the model is always editable, and needsMigration is added independently. Example:
     * locking on and the model locked by another user gives {lockingEnabled}, plus needsMigration
     * if that check passes.
     */
    @Override
    public Collection<ModelDetailsState> getModelDetailsState(Model model, Workspace workspace) {
        // EnumSet keeps each state at most once and iterates in enum declaration order.
        Collection<ModelDetailsState> result = EnumSet.noneOf(ModelDetailsState.class);

        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();
        if (!modelPermissionService.hasModelerPermissions(workspace, model, securityScope)) {
            return result;
        }

        boolean modelLockingEnabled = engineConfiguration.getModelLockingService().isModelLockingEnabled(model);
        
        if (modelLockingEnabled) {
            result.add(ModelDetailsState.lockingEnabled);
            String lockedBy = model.getLockedBy();
            if (lockedBy != null && lockedBy.equals(securityScope.getUserId())) {
                result.add(ModelDetailsState.editable);
            }
        } else {
            result.add(ModelDetailsState.editable);
        }

        if (engineConfiguration.getMigrationService().needsMigration(model)) {
            result.add(ModelDetailsState.needsMigration);
        }

        return result;
    }

    /**
     * Reloads the app with content, because the passed model need not carry its JSON. If the JSON
     * is null, nothing changes. The app is marked as a flowApp, with its key as url, when the flag
     * is missing, null or false. The page entry stores the page name as both name and label, and
     * the page key as url. Existing entries are not checked, so calling twice for one page adds
     * two entries. The JSON is set on the passed model, which must be a ModelEntity, and then
     * persisted with the current user as updater.
     */
    @Override
    public void addPageToAppJson(Model appModel, Model pageModel) {
        Model appModelWithContent = modelService.createModelQuery().id(appModel.getId()).includeContent().singleResult();
        ObjectNode appModelJsonNode = (ObjectNode) appModelWithContent.getModelJsonNode();
        if (appModelJsonNode != null) {
            if (!appModelJsonNode.hasNonNull("flowApp") || !appModelJsonNode.get("flowApp").asBoolean()) {
                appModelJsonNode.put("flowApp", true);
                appModelJsonNode.put("url", appModel.getKey());
            }
            ArrayNode pagesArray = null;
            if (appModelJsonNode.hasNonNull("pages")) {
                // The existing pages node is assumed to be an array; any other node type fails
                // this cast.
                pagesArray = (ArrayNode) appModelJsonNode.get("pages");
            } else {
                pagesArray = appModelJsonNode.putArray("pages");
            }
            ObjectNode pageNode = pagesArray.addObject();
            pageNode.put("id", pageModel.getId());
            pageNode.put("key", pageModel.getKey());
            pageNode.put("name", pageModel.getName());
            pageNode.put("label", pageModel.getName());
            pageNode.put("url", pageModel.getKey());

            ((ModelEntity) appModel).setModelJsonNode(appModelJsonNode);
            DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
            modelService.createModelUpdateBuilder().modelId(appModelWithContent.getId())
                    .updateUserId(scope.getUserId())
                    .content(appModelJsonNode.toString())
                    .update();
        }
    }

    /**
     * Entries without an id or with a null id are skipped, and ids are compared as text. The loop
     * keeps the last matching index, so if an id appears twice only the last entry is removed.
     * With no match nothing is written. A null pageModelId throws once any entry has a non-null
     * id. A removal updates the passed entity and persists the JSON with the current user as
     * updater.
     */
    @Override
    public void deletePageFromAppJson(Model appModel, String pageModelId) {
        Model appModelWithContent = modelService.createModelQuery().id(appModel.getId()).includeContent().singleResult();
        ObjectNode appModelJsonNode = (ObjectNode) appModelWithContent.getModelJsonNode();
        if (appModelJsonNode != null && appModelJsonNode.get("pages") != null) {
            ArrayNode pages = (ArrayNode) appModelJsonNode.get("pages");

            int pageIndex = -1;

            for (int i = 0; i < pages.size(); i++) {
                JsonNode pageNode = pages.get(i);
                if (pageNode.has("id")
                        && !pageNode.get("id").isNull()
                        && pageModelId.equals(pageNode.get("id").asText())) {
                    pageIndex = i;
                }
            }

            if (pageIndex >= 0) {
                pages.remove(pageIndex);
                ((ModelEntity) appModel).setModelJsonNode(appModelJsonNode);
                DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
                modelService.createModelUpdateBuilder().modelId(appModelWithContent.getId())
                        .updateUserId(scope.getUserId())
                        .content(appModelJsonNode.toString())
                        .update();
            }
        }
    }
}
