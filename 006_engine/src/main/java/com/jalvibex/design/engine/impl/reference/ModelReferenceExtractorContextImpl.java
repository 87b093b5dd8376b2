/*
 * Adapts a ModelReferences store to the extractor Context, so extractors can record references and
 * also ask how a found key should be renamed. Each context owns a fresh ModelReferencesImpl. The
 * add, has and get calls delegate straight to that store, while getMappedReference runs the mapper
 * given at construction. After extraction the caller takes the filled store through
 * getModelReferences.
 */
package com.jalvibex.design.engine.impl.reference;

import com.jalvibex.design.engine.api.ModelType;

import java.util.Collection;
import java.util.Map;
import java.util.function.BiFunction;

public class ModelReferenceExtractorContextImpl implements ModelReferenceExtractor.Context {

    /**
     * Created per instance, so references never leak between two extraction runs that use separate
     * contexts.
     */
    protected final ModelReferences modelReferences = new ModelReferencesImpl();
    protected final BiFunction<ModelType, String, String> referenceMapper;

    public ModelReferenceExtractorContextImpl() {
        // Identity mapper: every key maps to itself, e.g. (form, "orderForm") gives "orderForm".
        // Extractors that compare the mapped key with the found key therefore see no difference
        // and leave the JSON unchanged.
        this((type, key) -> key);
    }

    public ModelReferenceExtractorContextImpl(BiFunction<ModelType, String, String> referenceMapper) {
        this.referenceMapper = referenceMapper;
    }

    @Override
    public String getMappedReference(ModelType modelType, String reference) {
        return referenceMapper.apply(modelType, reference);
    }

    @Override
    public boolean hasModelReference(ModelType modelType, String modelKey) {
        return modelReferences.hasModelReference(modelType, modelKey);
    }

    @Override
    public void addModelReference(ModelType modelType, String reference) {
        modelReferences.addModelReference(modelType, reference);
    }

    @Override
    public Map<ModelType, Collection<String>> getReferences() {
        return modelReferences.getReferences();
    }

    @Override
    public void addPluginReference(String pluginKey, String referenceType, String key, String type) {
        modelReferences.addPluginReference(pluginKey, referenceType, key, type);
    }

    @Override
    public boolean hasPluginReference(String pluginKey, String referenceType, String key, String type) {
        return modelReferences.hasPluginReference(pluginKey, referenceType, key, type);
    }

    @Override
    public Collection<ModelReferences.PluginReference> getPluginReferences() {
        return modelReferences.getPluginReferences();
    }

    @Override
    public void addCustomComponentReference(String projectKey, String customComponentKey) {
        modelReferences.addCustomComponentReference(projectKey, customComponentKey);
    }

    @Override
    public boolean hasCustomComponentReference(String projectKey, String customComponentKey) {
        return modelReferences.hasCustomComponentReference(projectKey, customComponentKey);
    }

    @Override
    public Collection<ModelReferences.CustomComponentReference> getCustomComponentReferences() {
        return modelReferences.getCustomComponentReferences();
    }

    /**
     * Returns the same store the context methods write into, not a copy.
     */
    public ModelReferences getModelReferences() {
        return modelReferences;
    }
}
