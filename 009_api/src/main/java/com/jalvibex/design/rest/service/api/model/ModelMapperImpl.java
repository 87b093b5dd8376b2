/*
 * Spring component implementing the model mapper by hand. Each single-item method returns null for
 * null input, otherwise creates a fresh response and copies the engine model's properties one by
 * one. The list methods loop over the single-item methods and hand the star flag to every element.
 * mapWithContent repeats the plain copy with content added, while mapBasic skips both starred and
 * tags. Timestamps are converted to Instant only when present, so absent dates stay null.
 */
package com.jalvibex.design.rest.service.api.model;

import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.runtime.Model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ModelMapperImpl implements ModelMapper {

    @Override
    public ModelResponse map(Model model, boolean shouldIncludeStarInformation) {
        // A null model gives a null response, not an empty one.
        if (model == null) {
            return null;
        }

        ModelResponse modelResponse = new ModelResponse();

        // Starred is set only when the flag is true; with false the setter is never called.
        if (shouldIncludeStarred(model, shouldIncludeStarInformation)) {
            modelResponse.setStarred(model.isStarred());
        }
        // The same block of property copies appears in mapWithContent and mapBasic. A property
        // added here has to be added there too, or the three mappings drift apart.
        modelResponse.setId(model.getId());
        modelResponse.setKey(model.getKey());
        modelResponse.setModelType(model.getModelType());
        modelResponse.setModelSubType(model.getModelSubType());
        modelResponse.setWorkspaceId(model.getWorkspaceId());
        modelResponse.setWorkspaceKey(model.getWorkspaceKey());
        modelResponse.setName(model.getName());
        modelResponse.setDescription(model.getDescription());
        modelResponse.setVersion(model.getVersion());
        modelResponse.setPaletteDefinitionCategory(model.getPaletteDefinitionCategory());
        modelResponse.setPaletteDefinitionKey(model.getPaletteDefinitionKey());
        modelResponse.setCreatedBy(model.getCreatedBy());
        // The null check is needed because calling toInstant on a missing date would throw a
        // NullPointerException. The same guard is used for lastUpdated and lockedAt.
        if (model.getCreated() != null) {
            modelResponse.setCreated(model.getCreated().toInstant());
        }
        modelResponse.setLastUpdatedBy(model.getLastUpdatedBy());
        if (model.getLastUpdated() != null) {
            modelResponse.setLastUpdated(model.getLastUpdated().toInstant());
        }
        modelResponse.setVisibility(model.getVisibility());
        modelResponse.setLockedBy(model.getLockedBy());
        if (model.getLockedAt() != null) {
            modelResponse.setLockedAt(model.getLockedAt().toInstant());
        }
        // Tags become a new list of tag names. A null tag collection leaves tags null, while an
        // empty one yields an empty list.
        modelResponse.setTags(modelTagCollectionToStringCollection(model.getTags(), shouldIncludeStarInformation));
        modelResponse.setTemplate(model.isTemplate());
        modelResponse.setValidationStatus(model.getValidationStatus());

        return modelResponse;
    }

    @Override
    public List<ModelResponse> map(List<Model> models, boolean shouldIncludeStarInformation) {
        // A null input list yields null rather than an empty list.
        if (models == null) {
            return null;
        }

        // Presized to the input size and filled in input order; a null element becomes a null
        // entry because the single-item map returns null for it.
        List<ModelResponse> list = new ArrayList<ModelResponse>(models.size());
        for (Model model : models) {
            list.add(map(model, shouldIncludeStarInformation));
        }

        return list;
    }

    @Override
    public ModelDetailsResponse mapWithContent(Model model, boolean shouldIncludeStarInformation) {
        if (model == null) {
            return null;
        }

        ModelDetailsResponse modelDetailsResponse = new ModelDetailsResponse();

        // Stores the node returned by getModelJsonNode as is; the setter does not copy it.
        modelDetailsResponse.setContent(model.getModelJsonNode());
        // From here on the copying mirrors map exactly, including the starred condition and the
        // date guards.
        if (shouldIncludeStarred(model, shouldIncludeStarInformation)) {
            modelDetailsResponse.setStarred(model.isStarred());
        }
        modelDetailsResponse.setId(model.getId());
        modelDetailsResponse.setKey(model.getKey());
        modelDetailsResponse.setModelType(model.getModelType());
        modelDetailsResponse.setModelSubType(model.getModelSubType());
        modelDetailsResponse.setWorkspaceId(model.getWorkspaceId());
        modelDetailsResponse.setWorkspaceKey(model.getWorkspaceKey());
        modelDetailsResponse.setName(model.getName());
        modelDetailsResponse.setDescription(model.getDescription());
        modelDetailsResponse.setVersion(model.getVersion());
        modelDetailsResponse.setPaletteDefinitionCategory(model.getPaletteDefinitionCategory());
        modelDetailsResponse.setPaletteDefinitionKey(model.getPaletteDefinitionKey());
        modelDetailsResponse.setCreatedBy(model.getCreatedBy());
        if (model.getCreated() != null) {
            modelDetailsResponse.setCreated(model.getCreated().toInstant());
        }
        modelDetailsResponse.setLastUpdatedBy(model.getLastUpdatedBy());
        if (model.getLastUpdated() != null) {
            modelDetailsResponse.setLastUpdated(model.getLastUpdated().toInstant());
        }
        modelDetailsResponse.setVisibility(model.getVisibility());
        modelDetailsResponse.setLockedBy(model.getLockedBy());
        if (model.getLockedAt() != null) {
            modelDetailsResponse.setLockedAt(model.getLockedAt().toInstant());
        }
        modelDetailsResponse.setTags(modelTagCollectionToStringCollection(model.getTags(), shouldIncludeStarInformation));
        modelDetailsResponse.setTemplate(model.isTemplate());
        modelDetailsResponse.setValidationStatus(model.getValidationStatus());

        return modelDetailsResponse;
    }

    @Override
    public List<ModelDetailsResponse> mapWithContent(List<Model> models, boolean shouldIncludeStarInformation) {
        // Same null handling as the plain list mapping; each element goes through the two-argument
        // mapWithContent.
        if (models == null) {
            return null;
        }

        List<ModelDetailsResponse> list = new ArrayList<ModelDetailsResponse>(models.size());
        for (Model model : models) {
            list.add(mapWithContent(model, shouldIncludeStarInformation));
        }

        return list;
    }

    /**
     * Ignores star information entirely. A model with three tags still comes back with tags unset,
     * and starred is never touched.
     */
    @Override
    public ModelResponse mapBasic(Model model) {
        if (model == null) {
            return null;
        }

        ModelResponse modelResponse = new ModelResponse();

        modelResponse.setId(model.getId());
        modelResponse.setKey(model.getKey());
        modelResponse.setModelType(model.getModelType());
        modelResponse.setModelSubType(model.getModelSubType());
        modelResponse.setWorkspaceId(model.getWorkspaceId());
        modelResponse.setWorkspaceKey(model.getWorkspaceKey());
        modelResponse.setName(model.getName());
        modelResponse.setDescription(model.getDescription());
        modelResponse.setVersion(model.getVersion());
        modelResponse.setPaletteDefinitionCategory(model.getPaletteDefinitionCategory());
        modelResponse.setPaletteDefinitionKey(model.getPaletteDefinitionKey());
        modelResponse.setCreatedBy(model.getCreatedBy());
        if (model.getCreated() != null) {
            modelResponse.setCreated(model.getCreated().toInstant());
        }
        modelResponse.setLastUpdatedBy(model.getLastUpdatedBy());
        if (model.getLastUpdated() != null) {
            modelResponse.setLastUpdated(model.getLastUpdated().toInstant());
        }
        modelResponse.setVisibility(model.getVisibility());
        modelResponse.setLockedBy(model.getLockedBy());
        if (model.getLockedAt() != null) {
            modelResponse.setLockedAt(model.getLockedAt().toInstant());
        }
        modelResponse.setTemplate(model.isTemplate());
        modelResponse.setValidationStatus(model.getValidationStatus());

        return modelResponse;
    }

    /**
     * Shared tag conversion. For tags named "a" and "b" it returns an ArrayList ["a", "b"] built
     * in iteration order through fromModelTag.
     */
    protected Collection<String> modelTagCollectionToStringCollection(Collection<ModelTag> collection,
            boolean shouldIncludeStarInformation) {
        if (collection == null) {
            return null;
        }

        Collection<String> list = new ArrayList<String>(collection.size());
        for (ModelTag modelTag : collection) {
            list.add(fromModelTag(modelTag));
        }

        return list;
    }
}
