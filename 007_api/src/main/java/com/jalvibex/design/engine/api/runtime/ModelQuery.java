package com.jalvibex.design.engine.api.runtime;

import com.jalvibex.design.engine.api.ModelType;

import java.util.Collection;

import org.flowable.common.engine.api.query.Query;

/**
 * Exposes query methods for querying models.
 */
public interface ModelQuery extends Query<ModelQuery, Model> {
    
    ModelQuery id(String id);
    
    ModelQuery ids(Collection<String> ids);
    
    ModelQuery key(String key);
    
    ModelQuery keys(Collection<String> keys);
    
    ModelQuery name(String name);
    
    ModelQuery modelType(ModelType modelType);
    
    ModelQuery modelTypeNotEqualTo(ModelType modelType);
    
    ModelQuery modelTypesNotEqualTo(Collection<ModelType> modelTypes);
    
    ModelQuery modelTypes(Collection<ModelType> modelTypes);
    
    ModelQuery modelSubType(String modelSubType);
    
    ModelQuery modelSubTypes(Collection<String> modelSubTypes);
    
    ModelQuery searchText(String searchText);
    
    /**
     * Returns the json node field for the models info model
     */
    ModelQuery includeContent();
    
    /**
     * Returns the tags for the models info model
     */
    ModelQuery includeTags();
    
    /**
     * Returns the star info for the models info model
     */
    ModelQuery includeModelStarInfoFor(String userId);

    /**
     * @deprecated use {@link #packageModelId(String)} instead
     */
    @Deprecated
    default ModelQuery appModelId(String appModelId) {
        // Delegates to packageModelId, so both setters fill the same criterion.
        return packageModelId(appModelId);
    }
    
    ModelQuery packageModelId(String packageModelId);
    
    ModelQuery parentModelId(String parentModelId);
    
    ModelQuery parentModelIdNotEqualTo(String parentModelId);
    
    ModelQuery onlyMainModels();
    
    /**
     * Filters on one tag. hasAllTags below requires every tag in the collection.
     */
    ModelQuery tag(String tag);
    
    ModelQuery tagNotIn(Collection<String> tags);

    /**
     * Specify that models should have ALL the specified tags.
     */
    ModelQuery hasAllTags(Collection<String> tags);
    
    ModelQuery tenantId(String tenantId);
    
    ModelQuery workspaceKey(String workspaceKey);
    
    ModelQuery workspaceId(String workspaceId);

    ModelQuery includeSharedWorkspaceModels();

    ModelQuery includeSystemWorkspaceModels();
    
    /**
     * Include the shared model templates
     */
    ModelQuery includeSharedModelTemplates();
    
    /**
     * Return the models accessible by the given user or by one of the given groups
     */
    ModelQuery accessibleByUserOrGroups(String userId, Collection<String> groupKeys);
    
    /**
     * Filters on the user's stars. includeModelStarInfoFor is what fills Model.isStarred in the
     * results.
     */
    ModelQuery starredBy(String userId);
    
    ModelQuery lastUpdatedBy(String userId);
    
    ModelQuery createdBy(String userId);
    
    ModelQuery lockedBy(String userId);
    
    ModelQuery locked();

    /**
     * Matches Model.getValidationStatus against the given values.
     */
    ModelQuery validationStatuses(Collection<String> validationStatuses);

    /**
     * Return only the public models
     */
    ModelQuery onlyPublic();
    
    /**
     * Return only the private models
     */
    ModelQuery onlyPrivate();
    
    /**
     * onlyTemplateModels and excludeTemplateModels filter on Model.isTemplate in opposite
     * directions.
     */
    ModelQuery onlyTemplateModels();
    
    ModelQuery excludeTemplateModels();
    
    ModelQuery paletteDefinitionCategory(String paletteDefinitionCategory);
    
    ModelQuery paletteDefinitionKey(String paletteDefinitionKey);
    
    ModelQuery orderByLastUpdated();
    
    ModelQuery orderByName();
    
}
