/*
 * Response body of the model comparison endpoint, holding the diff produced by the comparison
 * service and the two converted sides. With NON_NULL inclusion, any field left unset is omitted
 * from the JSON instead of being written as null.
 */
package com.jalvibex.design.rest.service.api.model.compare;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.jalvibex.design.rest.service.api.model.compare.impl.ModelCompareResult;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ModelCompareResponse", description = "Response for a model comparison",
        parent = ModelCompareResponse.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ModelCompareResponse {

    @ApiModelProperty(value = "The diff object holding additions, removals and changes", dataType = "object")
    protected ModelCompareResult diff;

    @ApiModelProperty(value = "The model definition of the source side of the comparison.", dataType = "object")
    protected ModelCompareModelResponse sourceModel;

    @ApiModelProperty(value = "The model definition of the target side of the comparison.", dataType = "object")
    protected ModelCompareModelResponse targetModel;

    public ModelCompareModelResponse getSourceModel() {
        return sourceModel;
    }

    public void setSourceModel(ModelCompareModelResponse sourceModel) {
        this.sourceModel = sourceModel;
    }

    public ModelCompareModelResponse getTargetModel() {
        return targetModel;
    }

    public void setTargetModel(ModelCompareModelResponse targetModel) {
        this.targetModel = targetModel;
    }

    public ModelCompareResult getDiff() {
        return diff;
    }

    public void setDiff(ModelCompareResult diff) {
        this.diff = diff;
    }

}
