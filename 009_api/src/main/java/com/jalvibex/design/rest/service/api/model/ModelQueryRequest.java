/*
 * Adds model type filters to the shared base query request. The ApiParam annotations on the
 * setters describe each filter as a request parameter. Each field stays null unless its setter is
 * called.
 */
package com.jalvibex.design.rest.service.api.model;

import com.jalvibex.design.engine.api.ModelType;

import io.swagger.annotations.ApiParam;

import java.util.Collection;

public class ModelQueryRequest extends BaseModelQueryRequest {

    protected ModelType modelType;
    /**
     * The single type, the any-of collection and the exclusion collection are independent fields,
     * so a request may set several at once.
     */
    protected Collection<ModelType> modelTypes;
    protected Collection<ModelType> modelTypeNotIn;


    public ModelType getModelType() {
        return modelType;
    }
    @ApiParam("Only return models with the given model type.")
    public void setModelType(ModelType modelType) {
        this.modelType = modelType;
    }
    public Collection<ModelType> getModelTypes() {
        return modelTypes;
    }
    @ApiParam("Only return models with any of the given model types.")
    public void setModelTypes(Collection<ModelType> modelTypes) {
        this.modelTypes = modelTypes;
    }

    public Collection<ModelType> getModelTypeNotIn() {
        return modelTypeNotIn;
    }
    @ApiParam("Only return models that are not of the given model types.")
    public void setModelTypeNotIn(Collection<ModelType> modelTypeNotIn) {
        this.modelTypeNotIn = modelTypeNotIn;
    }

}
