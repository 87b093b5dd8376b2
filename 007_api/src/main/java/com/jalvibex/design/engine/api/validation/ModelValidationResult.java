package com.jalvibex.design.engine.api.validation;

import java.util.Collection;

/**
 * The validation status is "valid", "warning", "error" or "unavailable" (no validator for the model type).
 */
public interface ModelValidationResult {

    Collection<ValidationDto> getValidations();

    String getValidationStatus();

}
