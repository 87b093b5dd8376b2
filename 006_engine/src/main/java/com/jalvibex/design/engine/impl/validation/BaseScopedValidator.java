/*
 * Shared base for the scoped validators that builds ValidationDto results and loads message
 * translations. createValidationDto fills in the validator set name from getValidatorSetName and
 * the scope id, name and type from the context's model; getStringValue reads optional text
 * properties from JSON. getTranslations loads the resource bundle named after the validator set
 * for the requested locale and returns all its entries.
 */
package com.jalvibex.design.engine.impl.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.validation.ValidationDto;
import com.jalvibex.design.engine.api.validation.ValidationType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class BaseScopedValidator implements ScopedModelValidator {
    
    /**
     * Get the name of the validator set. It is also used as the base name for the resource bundle
     * that contains the validation messages.
     * 
     * @return the name of the validator set
     */
    protected abstract String getValidatorSetName();

    /**
     * Sets the validator set name, problem id, activity name, description, scope fields and
     * severity; activity id stays unset unless the six-argument overload is used.
     */
    protected ValidationDto createValidationDto(String problem, String name, String description, ValidationContext context, ValidationType validationType) {
        ValidationDto dto = new ValidationDto();
        dto.setValidatorSetName(getValidatorSetName());
        dto.setProblemId(problem);
        dto.setActivityName(name);
        dto.setDescription(description);
        dto.setScopeDefinitionId(context.getModel().getId());
        dto.setScopeDefinitionName(context.getModel().getName());
        dto.setScopeType(context.getModel().getModelType().name());
        dto.setType(validationType);
        return dto;
    }

    /**
     * Same as the five-argument form, plus the activity id, which lets a result point at a
     * specific element such as "contentTransformation.markdown.pdf".
     */
    protected ValidationDto createValidationDto(String problem, String id, String name, String description, ValidationContext context, ValidationType validationType) {
        ValidationDto validationDto = createValidationDto(problem, name, description, context, validationType);
        validationDto.setActivityId(id);
        return validationDto;
    }

    protected String getStringValue(String propertyName, JsonNode node) {
        String value = null;
        // Null for a null node, an absent property or a JSON null; otherwise asText, so a number
        // property like 5 comes back as "5".
        if (node != null && node.hasNonNull(propertyName)) {
            value = node.get(propertyName).asText();
        }
        return value;
    }

    @Override
    public Map<String, String> getTranslations(TranslationContext context) {
        Locale requestedLocale = context.getLocale();
        Map<String, String> translations = new HashMap<>();
        ResourceBundle bundle = getBundle(getValidatorSetName(), requestedLocale);
        // A missing bundle gives an empty map rather than an error.
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                translations.put(key, bundle.getString(key));
            }
        }
        return translations;
    }
    
    protected ResourceBundle getBundle(String bundleBaseName, Locale locale) {
        try {
            // A MissingResourceException becomes null, which callers treat as no translations.
            return ResourceBundle.getBundle(bundleBaseName, locale);
        } catch (MissingResourceException ex) {
            return null;
        }
    }
}
