/*
 * Contract for validators that check one model and supply translations: validate gets a
 * ValidationContext exposing the model, its JSON node and a sink for findings, and getTranslations
 * gets a TranslationContext with a locale. Both contexts also carry the tenant id.
 */
package com.jalvibex.design.engine.impl.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.validation.ValidationDto;

import java.util.Locale;
import java.util.Map;

public interface ScopedModelValidator {

    void validate(ValidationContext context);

    Map<String, String> getTranslations(TranslationContext context);

    interface BaseContext {
        String getTenantId();
    }

    interface ValidationContext extends BaseContext {
        Model getModel();

        JsonNode getNode();

        void addValidation(ValidationDto validation);
    }

    interface TranslationContext extends BaseContext {
        Locale getLocale();
    }
}
