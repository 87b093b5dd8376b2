/*
 * Concrete Spring bean that carries out the abstract mappings of ModelImportMapper. The result
 * mapping builds a new response, fills details through the inherited importModelDetails with the
 * caller's predicate, and then converts each imported model into a key-and-type entry.
 */
package com.jalvibex.design.rest.service.api.model._import;

import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelImportResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import org.springframework.stereotype.Component;

@Component
public class ModelImportMapperImpl extends ModelImportMapper {

    @Override
    protected ModelImportResultResponse map(ModelImportResult importResult, Predicate<Model> detailsModelMatcher) {
        // A null import result gives a null response, not an empty one.
        if (importResult == null) {
            return null;
        }

        ModelImportResultResponse modelImportResultResponse = new ModelImportResultResponse();

        modelImportResultResponse.setDetails(importModelDetails(importResult.getImportedModels(), detailsModelMatcher));
        modelImportResultResponse.setImportedModels(modelCollectionToImportModelResponseCollection(importResult.getImportedModels(), detailsModelMatcher));

        return modelImportResultResponse;
    }

    @Override
    protected ModelImportResultResponse.ImportModelResponse map(Model model) {
        if (model == null) {
            return null;
        }

        ModelImportResultResponse.ImportModelResponse importModelResponse = new ModelImportResultResponse.ImportModelResponse();

        importModelResponse.setModelKey(model.getKey());
        importModelResponse.setModelType(model.getModelType());

        return importModelResponse;
    }

    /**
     * Keeps the source order and size. A null collection gives null, which the NON_NULL response
     * then leaves out. A null element becomes a null entry, because map(Model) returns null for
     * it.
     */
    protected Collection<ModelImportResultResponse.ImportModelResponse> modelCollectionToImportModelResponseCollection(Collection<Model> collection,
            Predicate<Model> detailsModelMatcher) {
        if (collection == null) {
            return null;
        }
        Collection<ModelImportResultResponse.ImportModelResponse> collection1 = new ArrayList<ModelImportResultResponse.ImportModelResponse>(collection.size());
        for (Model model : collection) {
            collection1.add(map(model));
        }

        return collection1;
    }
}
