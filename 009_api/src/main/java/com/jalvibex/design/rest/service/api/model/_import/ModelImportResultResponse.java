/*
 * Response body for a model import: the full details of one chosen model plus a short key-and-type
 * entry for each imported model. Because of NON_NULL inclusion, a null details field or a null
 * list is left out of the JSON instead of being written as null.
 */
package com.jalvibex.design.rest.service.api.model._import;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.rest.service.api.model.ModelResponse;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;

@ApiModel(value = "ModelImportResultResponse", description = "Response for a result of a model import")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ModelImportResultResponse {
    
    /**
     * Null when nothing was imported, or when there are several models and none matches the
     * mapper's predicate.
     */
    @ApiModelProperty("The details of the imported model")
    protected ModelResponse details;
    
    @ApiModelProperty("The information about all the models that were imported")
    protected Collection<ImportModelResponse> importedModels;

    public ModelResponse getDetails() {
        return details;
    }

    public void setDetails(ModelResponse details) {
        this.details = details;
    }

    public Collection<ImportModelResponse> getImportedModels() {
        return importedModels;
    }

    public void setImportedModels(Collection<ImportModelResponse> importedModels) {
        this.importedModels = importedModels;
    }

    /**
     * Lightweight per-model entry that carries only the type and key, unlike the full
     * ModelResponse used for details.
     */
    public static class ImportModelResponse {
        protected ModelType modelType;
        protected String modelKey;

        public ModelType getModelType() {
            return modelType;
        }

        public void setModelType(ModelType modelType) {
            this.modelType = modelType;
        }

        public String getModelKey() {
            return modelKey;
        }

        public void setModelKey(String modelKey) {
            this.modelKey = modelKey;
        }
    }
}
