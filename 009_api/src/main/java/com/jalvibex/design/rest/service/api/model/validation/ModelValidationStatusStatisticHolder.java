/*
 * Carries one row of the grouped validation statistics select: a model type, a validation status
 * and a count. GetPackageValidationSummaryCmd sums these rows per status and checks their model
 * type against the configured scoped validators.
 */
package com.jalvibex.design.rest.service.api.model.validation;

import com.jalvibex.design.engine.api.ModelType;

public class ModelValidationStatusStatisticHolder {

    protected ModelType modelType;
    /**
     * May be null or "unavailable" for models not yet validated. Both values mark the package as
     * needing a validation run.
     */
    protected String validationStatus;
    /**
     * Boxed, so the select can map the count column directly.
     */
    protected Long count;

    public ModelType getModelType() {
        return modelType;
    }

    public void setModelType(ModelType modelType) {
        this.modelType = modelType;
    }

    public String getValidationStatus() {
        return validationStatus;
    }

    public void setValidationStatus(String validationStatus) {
        this.validationStatus = validationStatus;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }
}
