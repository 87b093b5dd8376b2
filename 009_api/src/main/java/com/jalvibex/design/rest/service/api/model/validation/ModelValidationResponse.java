/*
 * Holds the JSON result of validating one model's posted content: the individual validation
 * entries and the overall status string. Fields left null are omitted from the serialized JSON
 * because of NON_NULL inclusion.
 */
package com.jalvibex.design.rest.service.api.model.validation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.jalvibex.design.engine.api.validation.ValidationDto;

import io.swagger.annotations.ApiModel;

import java.util.Collection;

@ApiModel(value = "ModelValidationResponse", description = "Response for the model validations")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ModelValidationResponse {

    /**
     * Copied directly from ModelValidationResult.getValidations().
     */
    protected Collection<ValidationDto> validations;
    /**
     * Status string from the validator. Elsewhere in this package, "error" and "warning" are the
     * values that get counted.
     */
    protected String validationStatus;

    public Collection<ValidationDto> getValidations() {
        return validations;
    }

    public void setValidations(Collection<ValidationDto> validations) {
        this.validations = validations;
    }

    public String getValidationStatus() {
        return validationStatus;
    }

    public void setValidationStatus(String validationStatus) {
        this.validationStatus = validationStatus;
    }
}
