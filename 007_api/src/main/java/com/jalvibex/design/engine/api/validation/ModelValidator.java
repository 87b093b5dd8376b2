package com.jalvibex.design.engine.api.validation;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Locale;
import java.util.Map;

/**
 * Validates the given content of the model set with modelId against the validator of its model type.
 */
public interface ModelValidator {

    ModelValidator modelId(String modelId);

    ModelValidationResult validate(JsonNode modelNode);

    /**
     * The texts of the validator's problem ids in the given locale.
     */
    Map<String, String> getTranslations(Locale locale);

}
