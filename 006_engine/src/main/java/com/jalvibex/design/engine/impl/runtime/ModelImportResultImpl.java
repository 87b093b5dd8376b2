/*
 * Collects the outcome of a model import as lists of models and model resources. Each model added
 * as new, updated or ignored also goes into importedModels, and each new or updated resource also
 * goes into importedModelResources. importedModels and newModels are created up front, sized by
 * the constructor argument. The other lists are created on first add, and their getters return an
 * empty list until then. Getters return the fields themselves, so callers see later additions.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelImportResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ModelImportResultImpl implements ModelImportResult {

    protected final Collection<Model> importedModels;
    protected final Collection<Model> newModels;
    protected Collection<Model> updatedModels;
    protected Collection<Model> ignoredModels;

    protected Collection<ModelResource> importedModelResources;
    protected Collection<ModelResource> newModelResources;
    protected Collection<ModelResource> updatedModelResources;

    /**
     * The count only sizes the initial capacity; a negative value makes ArrayList throw
     * IllegalArgumentException.
     */
    public ModelImportResultImpl(int numberOfModelToImport) {
        this.importedModels = new ArrayList<>(numberOfModelToImport);
        this.newModels = new ArrayList<>(numberOfModelToImport);
    }

    public void addImportedModel(Model model) {
        this.importedModels.add(model);
    }

    @Override
    public Collection<Model> getImportedModels() {
        return importedModels;
    }

    public Collection<Model> getNewModels() {
        return newModels;
    }

    /**
     * A new model is recorded twice, once as imported and once as new.
     */
    public void addNewModel(Model model) {
        addImportedModel(model);
        newModels.add(model);
    }

    public Collection<Model> getUpdatedModels() {
        // Before any update this returns Collections.emptyList(), which rejects add.
        return updatedModels != null ? updatedModels : Collections.emptyList();
    }

    public void addUpdatedModel(Model model) {
        if (updatedModels == null) {
            updatedModels = new ArrayList<>();
        }
        addImportedModel(model);
        updatedModels.add(model);
    }

    public Collection<Model> getIgnoredModels() {
        return ignoredModels != null ? ignoredModels : Collections.emptyList();
    }

    /**
     * Ignored models are still counted among the imported models.
     */
    public void addIgnoredModel(Model model) {
        if (ignoredModels == null) {
            ignoredModels = new ArrayList<>();
        }
        addImportedModel(model);
        ignoredModels.add(model);
    }

    public void addUpdatedModelResource(ModelResource modelResource) {
        if (updatedModelResources == null) {
            updatedModelResources = new ArrayList<>();
        }
        addImportedResource(modelResource);
        updatedModelResources.add(modelResource);
    }

    public void addNewModelResource(ModelResource modelResource) {
        if (newModelResources == null) {
            newModelResources = new ArrayList<>();
        }
        addImportedResource(modelResource);
        newModelResources.add(modelResource);
    }

    /**
     * Shared by the new and updated resource adders, so every such resource also appears in the
     * imported list.
     */
    protected void addImportedResource(ModelResource modelResource) {
        if (importedModelResources == null) {
            importedModelResources = new ArrayList<>();
        }
        importedModelResources.add(modelResource);
    }

    public Collection<ModelResource> getNewModelResources() {
        return newModelResources != null ? newModelResources : Collections.emptyList();
    }

    public Collection<ModelResource> getUpdatedModelResources() {
        return updatedModelResources != null ? updatedModelResources : Collections.emptyList();
    }

    @Override
    public Collection<ModelResource> getImportedModelResources() {
        return importedModelResources != null ? importedModelResources : Collections.emptyList();
    }

}
