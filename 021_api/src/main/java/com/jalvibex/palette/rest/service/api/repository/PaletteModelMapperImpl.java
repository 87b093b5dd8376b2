/*
 * Implements PaletteModelMapper by copying Model properties into response objects field by field.
 * The list methods loop over the single-model methods with the same star flag. mapWithContent
 * repeats the field copying of map and also sets content, so a property added to the responses
 * must be copied in both single-model methods.
 */
package com.jalvibex.palette.rest.service.api.repository;

import com.jalvibex.design.engine.api.runtime.Model;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class PaletteModelMapperImpl implements PaletteModelMapper {

    @Override
    public PaletteModelResponse map(Model model, boolean shouldIncludeStarInformation) {
        // A null model maps to null rather than to an empty response.
        if (model == null) {
            return null;
        }

        PaletteModelResponse paletteModelResponse = new PaletteModelResponse();

        paletteModelResponse.setScopeType(model.getPaletteDefinitionCategory());
        // When the flag is false the starred property is not touched, so it keeps the response's
        // own initial value.
        if (shouldIncludeStarred(model, shouldIncludeStarInformation)) {
            paletteModelResponse.setStarred(model.isStarred());
        }
        paletteModelResponse.setId(model.getId());
        paletteModelResponse.setKey(model.getKey());
        paletteModelResponse.setName(model.getName());
        paletteModelResponse.setDescription(model.getDescription());
        paletteModelResponse.setVersion(model.getVersion());
        paletteModelResponse.setCreatedBy(model.getCreatedBy());
        // Timestamps are converted to Instant only when present; a null date leaves the response
        // field unset instead of failing on toInstant.
        if (model.getCreated() != null) {
            paletteModelResponse.setCreated(model.getCreated().toInstant());
        }
        paletteModelResponse.setLastUpdatedBy(model.getLastUpdatedBy());
        if (model.getLastUpdated() != null) {
            paletteModelResponse.setLastUpdated(model.getLastUpdated().toInstant());
        }
        paletteModelResponse.setLockedBy(model.getLockedBy());
        if (model.getLockedAt() != null) {
            paletteModelResponse.setLockedAt(model.getLockedAt().toInstant());
        }

        return paletteModelResponse;
    }

    @Override
    public List<PaletteModelResponse> map(List<Model> models, boolean shouldIncludeStarInformation) {
        // A null list yields null, not an empty list; a null element becomes a null entry, since
        // map returns null for it.
        if (models == null) {
            return null;
        }

        // Sized to the input; the result has one entry per model, in the same order.
        List<PaletteModelResponse> list = new ArrayList<>(models.size());
        for (Model model : models) {
            list.add(map(model, shouldIncludeStarInformation));
        }

        return list;
    }

    @Override
    public PaletteModelDetailsResponse mapWithContent(Model model, boolean shouldIncludeStarInformation) {
        if (model == null) {
            return null;
        }

        PaletteModelDetailsResponse paletteModelDetailsResponse = new PaletteModelDetailsResponse();

        // Content comes straight from the model's JSON node; the remaining assignments match those
        // in map.
        paletteModelDetailsResponse.setContent(model.getModelJsonNode());
        paletteModelDetailsResponse.setScopeType(model.getPaletteDefinitionCategory());
        if (shouldIncludeStarred(model, shouldIncludeStarInformation)) {
            paletteModelDetailsResponse.setStarred(model.isStarred());
        }
        paletteModelDetailsResponse.setId(model.getId());
        paletteModelDetailsResponse.setKey(model.getKey());
        paletteModelDetailsResponse.setName(model.getName());
        paletteModelDetailsResponse.setDescription(model.getDescription());
        paletteModelDetailsResponse.setVersion(model.getVersion());
        paletteModelDetailsResponse.setCreatedBy(model.getCreatedBy());
        if (model.getCreated() != null) {
            paletteModelDetailsResponse.setCreated(model.getCreated().toInstant());
        }
        paletteModelDetailsResponse.setLastUpdatedBy(model.getLastUpdatedBy());
        if (model.getLastUpdated() != null) {
            paletteModelDetailsResponse.setLastUpdated(model.getLastUpdated().toInstant());
        }
        paletteModelDetailsResponse.setLockedBy(model.getLockedBy());
        if (model.getLockedAt() != null) {
            paletteModelDetailsResponse.setLockedAt(model.getLockedAt().toInstant());
        }

        return paletteModelDetailsResponse;
    }

    @Override
    public List<PaletteModelDetailsResponse> mapWithContent(List<Model> models, boolean shouldIncludeStarInformation) {
        // Same null and ordering rules as the plain list variant, with each element mapped
        // together with its content.
        if (models == null) {
            return null;
        }

        List<PaletteModelDetailsResponse> list = new ArrayList<>(models.size());
        for (Model model : models) {
            list.add(mapWithContent(model, shouldIncludeStarInformation));
        }

        return list;
    }
}
