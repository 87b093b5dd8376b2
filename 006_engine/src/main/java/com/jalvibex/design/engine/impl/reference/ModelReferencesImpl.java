/*
 * Keeps references in insertion-ordered sets, so repeated adds are dropped and reads come back in
 * first-seen order. The add methods silently ignore empty keys. The has methods build a record
 * with the same fields and test set membership, relying on record equality.
 */
package com.jalvibex.design.engine.impl.reference;

import com.jalvibex.design.engine.api.ModelType;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ModelReferencesImpl implements ModelReferences {

    /**
     * EnumMap keyed by model type. A type's set is created only on its first non-empty reference,
     * so types with none have no entry.
     */
    protected final Map<ModelType, Collection<String>> references = new EnumMap<>(ModelType.class);

    protected final Collection<PluginReferenceImpl> pluginReferences = new LinkedHashSet<>();

    protected final Collection<CustomComponentReferenceImpl> customComponentReferences = new LinkedHashSet<>();

    @Override
    public boolean hasModelReference(ModelType modelType, String modelKey) {
        // Types never added fall back to an empty set, so the answer is false rather than an
        // exception.
        return this.references.getOrDefault(modelType, Collections.emptySet()).contains(modelKey);
    }

    @Override
    public void addModelReference(ModelType modelType, String reference) {
        if (StringUtils.isNotEmpty(reference)) {
            this.references.computeIfAbsent(modelType, key -> new LinkedHashSet<>()).add(reference);
        }
    }

    @Override
    public Map<ModelType, Collection<String>> getReferences() {
        // Returns the live map, so later adds show up in it and changes made by the caller land in
        // this store.
        return references;
    }

    @Override
    public void addPluginReference(String pluginKey, String referenceType, String key, String type) {
        if (StringUtils.isEmpty(pluginKey)) {
            return;
        }

        // Only pluginKey and key must be non-empty; referenceType and type may be null or empty
        // and still form a distinct reference.
        if (StringUtils.isEmpty(key)) {
            return;
        }

        PluginReferenceImpl pluginReference = new PluginReferenceImpl(pluginKey, referenceType, key, type);
        this.pluginReferences.add(pluginReference);
    }

    @Override
    public boolean hasPluginReference(String pluginKey, String referenceType, String key, String type) {
        // Records compare all four fields, so ("p", "task", "k", null) matches a stored entry only
        // when that entry's type was also null.
        PluginReferenceImpl pluginReference = new PluginReferenceImpl(pluginKey, referenceType, key, type);
        return this.pluginReferences.contains(pluginReference);
    }

    @Override
    public Collection<ModelReferences.PluginReference> getPluginReferences() {
        // The raw cast exposes the record set as the interface type without copying, so callers
        // get the same set this store adds to.
        return (Collection) this.pluginReferences;
    }

    @Override
    public void addCustomComponentReference(String projectKey, String customComponentKey) {
        if (StringUtils.isEmpty(projectKey)) {
            return;
        }

        if (StringUtils.isEmpty(customComponentKey)) {
            return;
        }

        CustomComponentReferenceImpl customComponentReference = new CustomComponentReferenceImpl(projectKey, customComponentKey);
        this.customComponentReferences.add(customComponentReference);
    }

    @Override
    public boolean hasCustomComponentReference(String projectKey, String customComponentKey) {
        CustomComponentReferenceImpl customComponentReference = new CustomComponentReferenceImpl(projectKey, customComponentKey);
        return this.customComponentReferences.contains(customComponentReference);
    }

    @Override
    public Collection<ModelReferences.CustomComponentReference> getCustomComponentReferences() {
        return (Collection) this.customComponentReferences;
    }

    public record PluginReferenceImpl(String pluginKey, String referenceType, String reference, String subReference)
            implements PluginReference {}

    public record CustomComponentReferenceImpl(String projectKey, String customComponentKey) implements CustomComponentReference {}
}
