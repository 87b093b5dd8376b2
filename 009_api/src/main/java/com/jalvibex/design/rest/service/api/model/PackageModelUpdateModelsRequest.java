/*
 * Request body listing the models to add to a package and the models to remove from it. Each model
 * is identified by key and type through the nested ModelInfo.
 */
package com.jalvibex.design.rest.service.api.model;

import com.jalvibex.design.engine.api.ModelType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;

@ApiModel(value="PackageModelUpdateModelsRequest", description = "Request for updating the package included models")
public class PackageModelUpdateModelsRequest {

    /**
     * Either collection is null when its field is absent from the request; this class adds no
     * defaults and no checks.
     */
    @ApiModelProperty("The models that should be included in the package")
    protected Collection<ModelInfo> modelsToInclude;

    @ApiModelProperty("The models that should be removed from the package")
    protected Collection<ModelInfo> modelsToRemove;

    public Collection<ModelInfo> getModelsToInclude() {
        return modelsToInclude;
    }

    public void setModelsToInclude(Collection<ModelInfo> modelsToInclude) {
        this.modelsToInclude = modelsToInclude;
    }

    public Collection<ModelInfo> getModelsToRemove() {
        return modelsToRemove;
    }

    public void setModelsToRemove(Collection<ModelInfo> modelsToRemove) {
        this.modelsToRemove = modelsToRemove;
    }

    /**
     * Identifies one model by its key plus its type. Both are marked required only in the API
     * documentation; nothing in this class enforces them.
     */
    @ApiModel(value="ModelInfo", description = "The information for the models that should be included / removed")
    public static class ModelInfo {

        @ApiModelProperty(value = "The key of the model", required = true)
        protected String key;

        @ApiModelProperty(value = "The type of the model", required = true)
        protected ModelType type;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public ModelType getType() {
            return type;
        }

        public void setType(ModelType type) {
            this.type = type;
        }
        
    }
    
    
}
