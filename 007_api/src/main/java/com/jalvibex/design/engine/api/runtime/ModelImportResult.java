/*
 * Reports an import's outcome as separate collections for models and for model resources:
 * imported, new and updated, plus ignored for models only.
 */
package com.jalvibex.design.engine.api.runtime;

import com.jalvibex.design.engine.api.ModelResource;

import java.util.Collection;

public interface ModelImportResult {
    
    Collection<Model> getImportedModels();
    Collection<Model> getNewModels();
    Collection<Model> getUpdatedModels();
    Collection<Model> getIgnoredModels();
    
    Collection<ModelResource> getUpdatedModelResources();
    Collection<ModelResource> getNewModelResources();
    Collection<ModelResource> getImportedModelResources();
    
}
