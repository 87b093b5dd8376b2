/*
 * Serialisable REST response carrying a model's key, type and variable usage information; fields
 * left null are omitted from the JSON.
 */
package com.jalvibex.design.rest.service.api.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;

import io.swagger.annotations.ApiModel;

import java.util.Collection;

@ApiModel(value="DataModelResponse", description="Response for the data model of a model")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataModelResponse {

    protected String modelKey;
    protected ModelType modelType;
    protected Collection<ModelVariableInfo> variableInfo;

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public ModelType getModelType() {
        return modelType;
    }

    public void setModelType(ModelType modelType) {
        this.modelType = modelType;
    }

    /**
     * This getter-level setting replaces the class-wide NON_NULL rule for this property, so an
     * empty collection is omitted as well as a null one.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Collection<ModelVariableInfo> getVariableInfo() {
        return variableInfo;
    }

    public void setVariableInfo(Collection<ModelVariableInfo> variableInfo) {
        this.variableInfo = variableInfo;
    }
}
