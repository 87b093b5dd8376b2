/*
 * Carries the state for converting one model. It holds the palette, metadata about the model, a
 * function that loads other models by key and type, language codes, a store with one object per
 * class, and a cache of child contexts for collapsed elements. Each child is built from this
 * context on first request and shares its store. getModelJsonByKey goes through the provider
 * function. mapId returns ids unchanged here, and the collapsed-element subclass overrides it to
 * add the model key.
 */
package com.jalvibex.json.common.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.editor.language.json.model.ModelInfo;
import com.jalvibex.palette.model.PaletteModel;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class BaseModelConversionContext implements ModelConversionContext {

    protected final PaletteModel paletteModel;
    protected final ModelMetadata modelMetadata;
    protected final BiFunction<String, ModelType, Model> modelProvider;
    protected String primaryLanguageCode;
    protected Collection<String> secondaryLanguageCodes;
    /**
     * Keyed by each object's exact runtime class. getFromStore with a supertype or interface class
     * finds nothing and returns null.
     */
    protected Map<Class<?>, Object> store = new HashMap<>();
    /**
     * Keyed by model type and model key, so the same key under two types gets two separate child
     * contexts.
     */
    protected Map<String, CollapsedElementModelConversionContext> collapsedElementCaches = new HashMap<>();

    public BaseModelConversionContext(final PaletteModel paletteModel,
                                      final BaseModel model,
                                      final BiFunction<String, ModelType, Model> modelProvider) {
        // A null model gives null metadata, which getModelMetadata then returns as null.
        this(paletteModel, model != null ? new ModelMetadataImpl(model) : null, modelProvider);
    }

    protected BaseModelConversionContext(final PaletteModel paletteModel,
                                         final ModelMetadata modelMetadata,
                                         final BiFunction<String, ModelType, Model> modelProvider) {
        this.paletteModel = paletteModel;
        this.modelMetadata = modelMetadata;
        this.modelProvider = modelProvider;
    }

    @Override
    public PaletteModel getPaletteModel() {
        return paletteModel;
    }

    @Override
    public boolean hasModelInfoForId(String modelReferenceValue) {
        return false;
    }

    @Override
    public ModelInfo getModelInfoForId(String modelReferenceValue) {
        return null;
    }

    @Override
    public void putInStore(Object object) {
        // The object must not be null, because its class is the key. A second object of the same
        // class replaces the first.
        this.store.put(object.getClass(), object);

    }

    @Override
    public <T> T getFromStore(Class<T> objectClass) {
        Object object = this.store.get(objectClass);

        // Class.cast passes null through, so a missing entry comes back as null rather than an
        // exception.
        return objectClass.cast(object);
    }

    @Override
    public String getPrimaryLanguageCode() {
        return this.primaryLanguageCode;
    }

    public void setPrimaryLanguageCode(final String primaryLanguageCode) {
        this.primaryLanguageCode = primaryLanguageCode;
    }

    @Override
    public Collection<String> getSecondaryLanguageCodes() {
        // Never null: an unset value is returned as an empty list.
        return this.secondaryLanguageCodes != null ? this.secondaryLanguageCodes : Collections.emptyList();
    }

    public void setSecondaryLanguageCodes(final Collection<String> secondaryLanguageCodes) {
        this.secondaryLanguageCodes = secondaryLanguageCodes;
    }

    @Override
    public CollapsedElementModelConversionContext getCacheForCollapsedElement(final String modelKey, final ModelType modelType) {
        // The key is the type's string form, an underscore, then the model key.
        final String modelKeyValue = modelType + "_" + modelKey;

        CollapsedElementModelConversionContext collapsedElementModelConversionContext;
        if (collapsedElementCaches.containsKey(modelKeyValue)) {
            collapsedElementModelConversionContext = collapsedElementCaches.get(modelKeyValue);
        } else {
            // The child copies the language codes when it is created. Setting new codes on this
            // context later does not reach a child that is already cached.
            collapsedElementModelConversionContext = new BaseCollapsedElementModelConversionContext(this, modelKey);
            collapsedElementCaches.put(modelKeyValue, collapsedElementModelConversionContext);
        }

        return collapsedElementModelConversionContext;
    }

    @Override
    public JsonNode getModelJsonByKey(String modelKey, ModelType modelType) {
        JsonNode modelJsonNode = null;

        Model model = null;
        // The result is null when there is no provider, or when the provider finds no model for
        // the key and type.
        if (modelProvider != null) {
            model = modelProvider.apply(modelKey, modelType);
            if (model != null) {
                modelJsonNode = model.getModelJsonNode();
            }
        }

        return modelJsonNode;
    }

    @Override
    public ModelConversionContext.ModelMetadata getModelMetadata() {
        return this.modelMetadata;
    }

    @Override
    public String mapId(final String id) {
        return id;
    }

    /**
     * Reads from the wrapped model on each call, so it always reports the model's current values.
     */
    protected static class ModelMetadataImpl implements ModelMetadata {

        protected final BaseModel model;

        protected ModelMetadataImpl(final BaseModel model) {
            this.model = model;
        }

        @Override
        public String getName() {
            return this.model.getName();
        }

        @Override
        public String getDescription() {
            return this.model.getDescription();
        }

        @Override
        public Date getCreated() {
            return this.model.getCreated();
        }

        @Override
        public Date getLastUpdated() {
            return this.model.getLastUpdated();
        }
    }

}
