/*
 * Declares a store for three kinds of references a model can hold, each with add, has and get
 * operations: other models grouped by model type, plugin references identified by four strings,
 * and custom components identified by project key and component key.
 */
package com.jalvibex.design.engine.impl.reference;

import com.jalvibex.design.engine.api.ModelType;

import java.util.Collection;
import java.util.Map;

public interface ModelReferences {

    boolean hasModelReference(ModelType modelType, String modelKey);

    void addModelReference(ModelType modelType, String reference);

    Map<ModelType, Collection<String>> getReferences();

    void addPluginReference(String pluginKey, String referenceType, String key, String type);

    boolean hasPluginReference(String pluginKey, String referenceType, String key, String type);

    Collection<ModelReferences.PluginReference> getPluginReferences();

    void addCustomComponentReference(String projectKey, String customComponentKey);

    boolean hasCustomComponentReference(String projectKey, String customComponentKey);

    Collection<ModelReferences.CustomComponentReference> getCustomComponentReferences();

    /**
     * Read-only view of one plugin reference; reference and subReference hold the key and type
     * passed to addPluginReference.
     */
    interface PluginReference {

        String pluginKey();

        String referenceType();

        String reference();

        String subReference();
    }

    interface CustomComponentReference {

        String projectKey();

        String customComponentKey();
    }
}
