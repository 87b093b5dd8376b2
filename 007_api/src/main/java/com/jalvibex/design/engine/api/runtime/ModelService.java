package com.jalvibex.design.engine.api.runtime;

import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.ModelTagQuery;
import com.jalvibex.design.engine.api.data.VariableExtractor;
import com.jalvibex.design.engine.api.management.DesignIdentityLink;
import com.jalvibex.design.engine.api.validation.ModelValidator;

import java.util.List;

/**
 * Fluent service for managing models.
 * <p>
 * A model has a unique id and key.
 * <p>
 * A {@link ModelBuilder} can be used to easily create new models. Using {@link #createModelQuery()} it is possible to query for models, in combination with a {@link ModelQuery}.
 * <p>
 * A {@link ModelUpdateBuilder} can be used to easily update existing models.
 * <p>
 * A {@link ModelDeleteBuilder} can be used to easily delete existing models.
 * <p>
 * A {@link ModelImporter} is used for imports, a {@link PackageExporter} or {@link ModelExporter} for exports.
 * <p>
 * Methods are provided for managing the model relations. These are relations between the different models (i.e. App -> Process / CMMN).
 */
public interface ModelService {
    
    ModelQuery createModelQuery();
    
    ModelBuilder createModelBuilder();
    
    ModelUpdateBuilder createModelUpdateBuilder();
    
    ModelDeleteBuilder createModelDeleteBuilder();
    
    ModelImporter createModelImporter();
    
    /**
     * Creates an app (application) export.
     * 
     * See the {@link AppExporter} for a more detailed explanation.
     * 
     * @deprecated use {@link #createPackageExporter()} with {@link PackageType#app} instead
     */
    @Deprecated
    AppExporter createAppExporter();

    /**
     * Creates a {@link PackageExporter } which is used to perform a package export.
     * See {@link PackageExporter} for more explanation.
     */
    PackageExporter createPackageExporter();
    
    AppPublisher createAppPublisher();
    
    AppPublishConfigurationQuery createAppPublishConfigurationQuery();

    /**
     * Creates a {@link PackageMover }, which is used to move packages between workspaces.
     * See {@link PackageMover} for more explanation.
     */
    PackageMover createPackageMover();
    
    /**
     * Exports one model, while createPackageExporter exports a package together with its models.
     */
    ModelExporter createModelExporter();
    
    ModelCloner createModelCloner();
    
    ModelRelationQuery createModelRelationQuery();
    
    /**
     * The first argument is the package model that holds the relation, as in
     * ModelRelation.getPackageModelId.
     */
    void addModelRelation(String appModelId, String modelId);
    
    void removeModelRelation(String appModelId, String modelId);
    
    List<DesignIdentityLink> findModelIdentityLinks(String modelId);
    
    /**
     * Removal takes the same model, user or group, and type arguments as the grant.
     */
    void addUserAccessToModel(String modelId, String userId, String type);
    
    void removeUserAccessToModel(String modelId, String userId, String type);
    
    void addGroupAccessToModel(String modelId, String groupId, String type);
    
    void removeGroupAccessToModel(String modelId, String groupId, String type);
    
    ModelTagQuery createModelTagQuery();
    
    ModelTag createModelTag(String name, String tenantId);
    
    /**
     * Tags are addressed by name, not id, in both rename and delete.
     */
    void setModelTagName(String name, String newName);
    
    void deleteModelTag(String name);
    
    /**
     * Returns the model, so the caller can read getLockedBy and getLockedAt without a new query.
     */
    Model lockModel(String modelId, String userId);
    
    void unlockModel(String modelId, String userId);
    
    /**
     * Unlike unlockModel, this takes no user id, only the model id.
     */
    void forceUnlockModel(String modelId);
    
    void starModel(String modelId, String userId);
    
    void unstarModel(String modelId, String userId);
    
    void updateModelKey(String modelId, String newModelKey);
    
    ModelValidator createModelValidator();
    
    VariableExtractor createVariableExtractor();

    /**
     * @deprecated use {@link #copyRevisionIntoPackage(String, String)} instead
     */
    @Deprecated
    default Model copyRevisionIntoApp(String appRevisionId, String appId) {
        // Deprecated alias that delegates unchanged to copyRevisionIntoPackage.
        return copyRevisionIntoPackage(appRevisionId, appId);
    }

    /**
     * Copies a revision into the package model with the given {@code packageId} for editor usage.
     */
    Model copyRevisionIntoPackage(String revisionId, String packageId);

    /**
     * Copies a revision into a new {@link Model} in the given workspace for editor usage.
     */
    Model copyRevisionIntoWorkspace(String revisionId, String workspaceId);

    void changePaletteDefinitionKeyIfNeeded(Model model);

    /**
     * Refreshes existing relations to models from {@code packageModelId}.
     *
     * @param packageModelId the id of the package model
     */
    void refreshPackageModelRelations(String packageModelId);

}
