/*
 * Carries the package validation summary returned by both package endpoints: the number of models
 * with errors, the number with warnings, and a flag telling whether a validation run is still
 * needed. The fields are primitives, so the NON_NULL setting never drops them from the JSON.
 */
package com.jalvibex.design.rest.service.api.model.validation;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PackageValidationSummaryResponse", description = "Summary for package validation")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PackageValidationSummaryResponse {

    @ApiModelProperty(value = "The amount of models with errors", required = true)
    protected long modelErrors;

    @ApiModelProperty(value = "The amount of models with warnings", required = true)
    protected long modelWarnings;

    @ApiModelProperty(value = "A flag indicating if the app validation needs to be executed")
    protected boolean needsExecution;

    public PackageValidationSummaryResponse(long modelErrors, long modelWarnings, boolean needsExecution) {
        this.modelErrors = modelErrors;
        this.modelWarnings = modelWarnings;
        this.needsExecution = needsExecution;
    }

    public long getModelErrors() {
        return modelErrors;
    }

    public void setModelErrors(long modelErrors) {
        this.modelErrors = modelErrors;
    }

    public long getModelWarnings() {
        return modelWarnings;
    }

    public void setModelWarnings(long modelWarnings) {
        this.modelWarnings = modelWarnings;
    }

    public boolean isNeedsExecution() {
        return needsExecution;
    }

    public void setNeedsExecution(boolean needsExecution) {
        this.needsExecution = needsExecution;
    }
}
