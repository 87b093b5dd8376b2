/*
 * Usage summary of a model returned by the REST API: whether the model is directly included in a
 * package, and how many packages and models use it. ComputeModelParentRelationSummaryCmd fills it.
 * NON_NULL cannot drop these primitive fields, so all three are always written to JSON.
 */
package com.jalvibex.design.rest.service.api.model.relation;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ModelParentRelationSummary", description = "Response for a model parent relation summary")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ModelParentRelationSummary {
    
    @ApiModelProperty("Flag indicating whether the model is used in the package directly")
    protected boolean usedInPackage;
    
    @ApiModelProperty("Count indicating in how many apps / plugins the model is used")
    protected long packageCount = 0L;
    
    @ApiModelProperty("Count indicating in how many modes the model is used")
    protected long modelsCount = 0L;

    public boolean isUsedInPackage() {
        return usedInPackage;
    }

    public void setUsedInPackage(boolean usedInPackage) {
        this.usedInPackage = usedInPackage;
    }

    public long getPackageCount() {
        return packageCount;
    }

    public void setPackageCount(long packageCount) {
        this.packageCount = packageCount;
    }

    public long getModelsCount() {
        return modelsCount;
    }

    public void setModelsCount(long modelsCount) {
        this.modelsCount = modelsCount;
    }
    
    
}
