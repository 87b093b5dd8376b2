/*
 * Checks every shape of a form model against the property definitions of its palette and reports
 * each failure as a form-scoped validation. validate walks the shapes of the model JSON, passes
 * each shape and its stencil to validateShape, and converts the returned FormValidationEntry
 * objects with createValidationDto before adding them to the context. validateShape merges the
 * stencil's property definitions, skips hidden or dependency-blocked properties, checks required
 * values and then sends each validation rule to its own method. Palette translations are fetched
 * in English once per validate call and only supply the property titles used in messages.
 */
package com.jalvibex.design.engine.impl.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.validation.ValidationDto;
import com.jalvibex.design.engine.api.validation.ValidationType;
import com.jalvibex.design.engine.impl.validation.form.FormValidationEntry;
import com.jalvibex.editor.json.shape.Shape;
import com.jalvibex.editor.json.shape.ShapeProcessingContextImpl;
import com.jalvibex.editor.json.shape.ShapesSpliterator;
import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.PropertyPackage;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.BasePropertyValidationRule;
import com.jalvibex.palette.model.property.ExpressionRule;
import com.jalvibex.palette.model.property.Property;
import com.jalvibex.palette.model.property.RangeRule;
import com.jalvibex.palette.model.property.RequiredSubPropertyRule;
import com.jalvibex.palette.model.property.ReservedWordsRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

public class FormScopedValidator extends PaletteBasedScopedValidator {

    /**
     * Validator set name stamped on every entry and DTO, and also the base name of the resource
     * bundle read by getTranslations.
     */
    private static final String VALIDATION_SET_NAME = "flowable-platform-form-validation";

    public FormScopedValidator(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public void validate(ValidationContext context) {
        JsonNode modelNode = context.getNode();
        PaletteModel paletteModel = getPaletteModel(context.getModel());
        // With no palette model for this model the method returns without adding any validation.
        if (paletteModel != null) {
            // Translations are loaded once here and reused for every shape; a null map makes
            // titles fall back to property ids.
            Map<String, String> paletteTranslations = getPaletteTranslations(context, paletteModel);
            new ShapeProcessingContextImpl(paletteModel, modelNode).shapes().forEach(shape -> {
                // Each shape is checked on its own and its entries are added in the order
                // validateShape returns them, so one shape can contribute several validations.
                List<FormValidationEntry> errors = validateShape(shape, shape.shapeStencil(), context, paletteModel, paletteTranslations);
                for (FormValidationEntry error : errors) {
                    context.addValidation(createValidationDto(error));
                }
            });
        }
    }

    /**
     * Method for performing the validation of a single shape.
     * You can override this method to add some additional validation logic
     *
     * @param shape              {@link Shape} to be validated
     * @param stencil            {@link Stencil} of the shape
     * @return the validation entries found for the shape
     */
    protected List<FormValidationEntry> validateShape(Shape shape, Stencil stencil, ValidationContext context,
                                                      PaletteModel paletteModel, Map<String, String> paletteTranslations) {
        // An empty list is returned for a shape without a stencil, so such shapes never produce
        // validations.
        List<FormValidationEntry> errors = new ArrayList<>();
        if (stencil != null) {
            // The element id and label are copied into every entry of this shape; they stay null
            // when the stencil has no such property or the shape has no value for it.
            String elementId = null;
            if (shape.getStencilProperty("id") != null && shape.getPropertyValue(shape.getStencilProperty("id")) != null) {
                elementId = shape.getPropertyValue(shape.getStencilProperty("id")).asText();
            }
            String elementLabel = null;
            if (shape.getStencilProperty("label") != null && shape.getPropertyValue(shape.getStencilProperty("label")) != null) {
                elementLabel = shape.getPropertyValue(shape.getStencilProperty("label")).asText();
            }

            // Properties from the referenced property packages are collected first and the
            // stencil's own properties after them, so a stencil property with the same id replaces
            // the package one. Package ids unknown to the palette are skipped.
            Map<String, Property> propertyMap = new HashMap<>();
            if (stencil.getPropertyPackages() != null) {
                for (String propertyPackageId : stencil.getPropertyPackages()) {
                    PropertyPackage propertyPackage = paletteModel.getPropertyPackage(propertyPackageId);
                    if (propertyPackage != null) {
                        for (Property property : propertyPackage.getProperties()) {
                            propertyMap.put(property.getId(), property);
                        }
                    }
                }
            }
            for (Property property : stencil.getProperties()) {
                propertyMap.put(property.getId(), property);
            }

            // HashMap iteration order is unspecified, so the order of entries for one shape does
            // not follow the palette's declaration order.
            for (Property property : propertyMap.values()) {
                String propertyTitle = property.getId();
                // The title key has the form property.<id>.title, e.g. property.label.title;
                // without a translation the raw id appears in messages.
                if (paletteTranslations != null && paletteTranslations.containsKey("property." + property.getId() + ".title")) {
                    propertyTitle = paletteTranslations.get("property." + property.getId() + ".title");
                }

                // A property explicitly marked invisible, or whose dependencies are not met, gets
                // neither the required check nor any rule check. A null visible flag counts as
                // visible.
                if ((property.getVisible() != null && property.getVisible() == false) ||
                        !propertyDependenciesFulfilled(shape, property, propertyMap)) {
                    continue;
                }

                JsonNode propertyValue = shape.getPropertyValue(property);
                // Only an explicit optional=false makes a property mandatory; a null flag means
                // optional. A failed required check does not stop the rule checks below.
                if (property.getOptional() != null && property.getOptional() == false && !isPropertyValueValid(propertyValue)) {
                    errors.add(new FormValidationEntry(VALIDATION_SET_NAME, FormValidationEntry.Level.Error,
                            context.getModel().getKey(), context.getModel().getName(),
                            "requiredPropertyMissing", "Property " + propertyTitle + " is mandatory", elementId, elementLabel));
                }

                if (property.getValidationRules() != null) {
                    // Each rule is evaluated independently, so one property can yield several
                    // entries; rule types other than the four handled here are ignored. The
                    // failedReason strings become the problem ids of the resulting DTOs.
                    for (BasePropertyValidationRule rule : property.getValidationRules()) {

                        String failedReason = null;
                        String validationMessage = null;
                        if (rule instanceof ExpressionRule) {
                            validationMessage = validateExpressionRule(shape, property, propertyTitle, (ExpressionRule) rule);
                            if (validationMessage != null) {
                                failedReason = "expressionValidationRule";
                            }

                        } else if (rule instanceof RangeRule) {
                            validationMessage = validateRangeRule(shape, property, propertyTitle, propertyMap, (RangeRule) rule);
                            if (validationMessage != null) {
                                failedReason = "rangeValidationRule";
                            }

                        } else if (rule instanceof ReservedWordsRule) {
                            validationMessage = validateReservedWordsRule(shape, property, propertyTitle, propertyMap, (ReservedWordsRule) rule);
                            if (validationMessage != null) {
                                failedReason = "reservedWordsValidationRule";
                            }

                        } else if (rule instanceof RequiredSubPropertyRule) {
                            validationMessage = validateRequiredSubPropertyRule(shape, property, propertyTitle, (RequiredSubPropertyRule) rule);
                            if (validationMessage != null) {
                                failedReason = "requiredSubPropertyValidationRule";
                            }
                        }

                        // A rule method signals success by returning null; any non-null message
                        // becomes an Error-level entry.
                        if (failedReason != null) {
                            errors.add(new FormValidationEntry(VALIDATION_SET_NAME, FormValidationEntry.Level.Error,
                                    context.getModel().getKey(), context.getModel().getName(),
                                    failedReason, validationMessage, elementId, elementLabel));
                        }
                    }
                }
            }
        }
        return errors;
    }

    /**
     * Treats null, JSON null, missing nodes, empty arrays, empty objects and empty text as unset.
     * Example: {"items": []} is unset, {"a": 1} is set, and the number 0 is set because its text
     * is "0".
     */
    protected boolean isPropertyValueValid(JsonNode propertyValue) {
        if (propertyValue == null || propertyValue.isNull() || propertyValue.isMissingNode()) {
            return false;
        } else if (propertyValue.isArray()) {
            return !propertyValue.isEmpty();
        } else if (propertyValue.isObject()) {
            if (propertyValue.has("items")) { // values wrapped in an 'items' attribute are checked by their items
                return isPropertyValueValid(propertyValue.get("items"));
            } else {
                return !propertyValue.isEmpty();
            }
        } else {
            return !StringUtils.isEmpty(propertyValue.asText());
        }
    }

    /**
     * Each dependency entry maps another property id to a list of allowed value patterns; every
     * entry must be satisfied, and within one entry a single matching pattern suffices. Example:
     * dependency {"type": ["text|number"]} is met when the type property holds "text" and not when
     * it holds "date".
     */
    protected boolean propertyDependenciesFulfilled(Shape shape, Property property, Map<String, Property> properties) {
        if (property.getDependency() != null) {
            for (String dependencyPropertyId : property.getDependency().keySet()) {

                // A dependency on a property that is not in this shape's merged map does not block
                // the property.
                if (properties.get(dependencyPropertyId) == null) {
                    continue; // ignore if dependency not found
                }
                Property dependencyProperty = properties.get(dependencyPropertyId);
                List<String> dependencyValues = property.getDependency().get(dependencyPropertyId);

                JsonNode propertyValue = shape.getPropertyValue(dependencyProperty);
                if (propertyValue == null) { // dependency has no value
                    return false;
                }

                // A null or empty pattern list only requires the dependency to have a value.
                if (dependencyValues != null && !dependencyValues.isEmpty()) {
                    boolean matchesAny = false;
                    // escape every '{{' and '}}' that is not already escaped
                    for (String dependencyValue : dependencyValues) {
                        // Unescaped double braces could otherwise be read by the regex engine as a
                        // repetition and keep the pattern from compiling.
                        String dependencyValuePattern = dependencyValue.
                                replaceAll("(?<!\\\\)\\{\\{", "\\\\{\\\\{").
                                replaceAll("(?<!\\\\)\\}\\}", "\\\\}\\\\}");

                        // Patterns that still do not compile are skipped; if none of them
                        // compiles, the dependency counts as unmet.
                        if (isValidRegex(dependencyValuePattern)) {
                            // String.matches needs the whole text to match, so the pattern "text"
                            // does not accept the value "textarea".
                            if (propertyValue.asText().matches(dependencyValuePattern)) {
                                matchesAny = true;
                                break;
                            }
                        }
                    }
                    if (!matchesAny) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns a message only when the pattern compiles and the value is non-empty text that does
     * not match it fully; an invalid pattern or an empty value passes, leaving emptiness to the
     * required check. Example: pattern "[0-9]+" rejects "12a" and accepts "12".
     */
    protected String validateExpressionRule(Shape shape, Property property, String propertyTitle, ExpressionRule rule) {
        if (rule.getPattern() != null) {
            // escape every '{{' and '}}' that is not already escaped
            String pattern = rule.getPattern().
                    replaceAll("(?<!\\\\)\\{\\{", "\\\\{\\\\{").
                    replaceAll("(?<!\\\\)\\}\\}", "\\\\}\\\\}");

            JsonNode propertyValue = shape.getPropertyValue(property);
            if (isValidRegex(pattern) && propertyValue != null && !propertyValue.isNull() && !propertyValue.isMissingNode() && !StringUtils.isEmpty(propertyValue.asText())) {
                if (!(propertyValue.asText()).matches(pattern)) {
                    return "Property " + propertyTitle + " failed validation because its value is not in the correct format";
                }
            }
        }
        return null;
    }

    /**
     * Lets the dependency and expression checks skip patterns that Pattern cannot compile instead
     * of letting PatternSyntaxException escape.
     */
    public static boolean isValidRegex(String regex) {
        try {
            Pattern.compile(regex);
            return true; // No exception means the regex is valid.
        } catch (PatternSyntaxException e) {
            return false; // Exception means the regex is invalid.
        }
    }

    /**
     * Accepts a JSON number or text that parses as a double; any other value passes. Limits are
     * checked in the order minimum, maximum, subrange minimum, subrange maximum, and the first
     * violation is returned. Example: value "5" with min "10" gives a message ending in "minimum:
     * 10.0".
     */
    protected String validateRangeRule(Shape shape, Property property, String propertyTitle, Map<String, Property> propertyMap, RangeRule rule) {
        JsonNode valueNode = shape.getPropertyValue(property);
        if (valueNode == null) {
            return null;
        }
        Double value = null;
        if (valueNode.isNumber()) {
            value = valueNode.asDouble();
        } else if (valueNode.isTextual() && getNumber(valueNode.asText()) != null) {
            value = getNumber(valueNode.asText());
        } else {
            return null;
        }

        if (rule.getMin() != null) {
            String min = rule.getMin();
            // A limit that cannot be resolved yields null and is ignored rather than failing the
            // rule.
            Double minValue = getLimit(min, shape, propertyMap);
            if (minValue != null && minValue > value) {
                return "Property " + propertyTitle + " failed validation it is out of bounds of the minimum: " + minValue;
            }
        }
        if (rule.getMax() != null) {
            String max = rule.getMax();
            Double maxValue = getLimit(max, shape, propertyMap);
            if (maxValue != null && maxValue < value) {
                return "Property " + propertyTitle + " failed validation it is out of bounds of the maximum: " + maxValue;
            }
        }
        if (rule.getSubRange() != null && rule.getSubRange().getMin() != null) {
            String min = rule.getSubRange().getMin();
            Double minValue = getLimit(min, shape, propertyMap);
            if (minValue != null && minValue > value) {
                return "Property " + propertyTitle + " failed validation it is out of bounds of the subrange minimum: " + minValue;
            }
        }
        if (rule.getSubRange() != null && rule.getSubRange().getMax() != null) {
            String max = rule.getSubRange().getMax();
            Double maxValue = getLimit(max, shape, propertyMap);
            if (maxValue != null && maxValue < value) {
                return "Property " + propertyTitle + " failed validation it is out of bounds of the subrange maximum: " + maxValue;
            }
        }
        return null;
    }

    /**
     * A limit starting with '#' names another property of the same shape, e.g. "#maxLength" uses
     * that shape's maxLength value if it is a JSON number, else null. Any other limit, including a
     * '#' name missing from the property map, is parsed as a number, so text like "#x" yields
     * null.
     */
    protected Double getLimit(String limit, Shape shape, Map<String, Property> propertyMap) {
        if (limit.startsWith("#") && propertyMap.containsKey(limit.substring(1))) {
            JsonNode minValue = shape.getPropertyValue(propertyMap.get(limit.substring(1)));
            if (minValue != null && minValue.isNumber()) {
                return minValue.asDouble();
            }
            return null;
        }
        return getNumber(limit);
    }

    /**
     * Returns null instead of throwing for text Double.parseDouble rejects, e.g. "abc".
     */
    protected Double getNumber(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * Only textual values are checked. Surrounding double braces are removed, the part after the
     * last dot is compared and the part before it becomes the scope. Example: "{{order.id}}" is
     * tested as the word "id" in scope "order".
     */
    protected String validateReservedWordsRule(Shape shape, Property property, String propertyTitle, Map<String, Property> propertyMap, ReservedWordsRule rule) {
        JsonNode valueJsonNode = shape.getPropertyValue(property);
        if (valueJsonNode != null && valueJsonNode.isTextual()) {

            String value = valueJsonNode.asText().replaceAll("^\\{\\{|}}$", "");
            String currentScope = null;

            // Only for a property with id "value" is the scope prefixed with the path built from
            // the parent shapes' values.
            if ("value".equals(property.getId())) {
                currentScope = getParentValues(shape);
            }

            if (value.lastIndexOf(".") >= 0) {
                String subScope = value.substring(0, value.lastIndexOf("."));
                if (currentScope == null) {
                    currentScope = subScope;
                } else {
                    currentScope = currentScope + "." + subScope;
                }

                value = value.substring(value.lastIndexOf(".") + 1);
            }

            // Example: with words ["id"] and scopes ["order"], "{{id}}" and "{{order.id}}" fail
            // while "{{customer.id}}" passes; comparison is exact and case-sensitive.
            if (rule.getWords() != null) {
                for (String word : rule.getWords()) {
                    if (word.equals(value)) {
                        // the word is reserved outside of any scope and within the scopes of the rule
                        if (currentScope == null || (rule.getScopes() != null && rule.getScopes().contains(currentScope))) {
                            return "Property " + propertyTitle + " failed validation it matches the reserved word: " + word;
                        }
                    }
                }
            }

            // When the scope-name check is on, the last segment must also differ from every scope
            // name; with scopes ["order"], the value "order" fails.
            if (rule.getEvaluateScope() != null && rule.getScopes() != null) {
                if("true".equals(rule.getEvaluateScope())){ // check that value does not match any of the scope names if rule.getEvaluateScope() is 'true'
                    for (String scope : rule.getScopes()) {
                        if (scope.equals(value)) {
                            return "Property " + propertyTitle + " failed validation it matches the reserved scope word: " + scope;
                        }
                    }
                }else if (!"false".equals(rule.getEvaluateScope()) && propertyMap.get(rule.getEvaluateScope()) != null ){ // rule.getEvaluateScope() can be a property name
                    // The referenced property must hold a JSON boolean true; the text "true" does
                    // not turn the check on.
                    JsonNode evaluateScopeValue = shape.getPropertyValue(propertyMap.get(rule.getEvaluateScope()));
                    if(evaluateScopeValue != null && evaluateScopeValue.isBoolean() && evaluateScopeValue.asBoolean()){
                        for (String scope : rule.getScopes()) {
                            if (scope.equals(value)) {
                                return "Property " + propertyTitle + " failed validation it matches the reserved scope word: " + scope;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the dotted path from the values of the enclosing shapes, outermost first. A value
     * starting with $payload. restarts the path from the rest, a bare $payload clears it, and
     * other text is appended. Example: grandparent "{{$payload.order}}" and parent "items" give
     * "order.items"; a parent without a textual value leaves the path unchanged.
     */
    protected String getParentValues(Shape shape) {
        return extractFromParents(shape, "value", (parentsValues, parentShapeNode) -> {
            if (parentShapeNode != null && parentShapeNode.isTextual()) {
                String value = parentShapeNode.asText().replaceAll("^\\{\\{|}}$", "");
                if (value.startsWith("$payload.")) {
                    return value.substring("$payload.".length());
                } else if ("$payload".equals(value)) {
                    return null;
                } else if (parentsValues != null) {
                    return parentsValues + "." + value;
                } else {
                    return value;
                }
            }
            return parentsValues;
        });
    }

    /**
     * Recurses to the outermost ancestor first, so the extractor folds parent values from the root
     * down to the direct parent; the shape's own value is not included. Shapes that are not
     * ShapeImpl, and shapes without a parent, yield null.
     */
    protected <T> T extractFromParents(Shape shape, String property, BiFunction<T, JsonNode, T> extractor) {
        if (shape instanceof ShapesSpliterator.ShapeImpl) {
            ShapesSpliterator.ShapeImpl shapeImpl = (ShapesSpliterator.ShapeImpl) shape;
            Shape parentShape = shapeImpl.getParentShape();
            if (parentShape != null) {
                // path never returns null; an absent property gives a missing node, which the
                // extractor treats as non-textual.
                JsonNode parentShapeNode = parentShape.shapeProperties().path(property);
                T parentsValues = extractFromParents(parentShape, property, extractor);
                return extractor.apply(parentsValues, parentShapeNode);
            }
        }
        return null;
    }

    /**
     * An unset value passes here, since emptiness is the required check's job. Otherwise the value
     * must be an object whose named sub property is set by isPropertyValueValid. Example: rule
     * property "name" with value {"type": "x"} fails with the rule's message appended.
     */
    protected String validateRequiredSubPropertyRule(Shape shape, Property property, String propertyTitle, RequiredSubPropertyRule rule) {
        if (rule.getProperty() != null) {
            JsonNode propertyValue = shape.getPropertyValue(property);

            if (!isPropertyValueValid(propertyValue)) {
                return null;
            }

            // the sub property has to be present and filled
            if (!propertyValue.isObject() || !propertyValue.has(rule.getProperty()) || !isPropertyValueValid(propertyValue.get(rule.getProperty()))) {
                return "Configuration for property " + propertyTitle + " is not complete: " + rule.getMessage();
            }
        }
        return null;
    }

    /**
     * Entries with level Warning become WARNING and all others ERROR; the scope type is always
     * "form", and the form definition id and name carry the model key and name set in
     * validateShape.
     */
    protected ValidationDto createValidationDto(FormValidationEntry error) {
        ValidationDto dto = new ValidationDto();
        dto.setValidatorSetName(error.getValidatorSetName());
        dto.setProblemId(error.getProblem());
        dto.setDescription(error.getDefaultDescription());
        dto.setScopeDefinitionId(error.getFormDefinitionId());
        dto.setScopeDefinitionName(error.getFormDefinitionName());
        dto.setScopeType("form");
        dto.setActivityId(error.getElementId());
        dto.setActivityName(error.getElementName());
        dto.setType(error.getLevel() == FormValidationEntry.Level.Warning ? ValidationType.WARNING : ValidationType.ERROR);
        return dto;
    }

    /**
     * Looks up the palette definition by palette model id and the model's tenant and always
     * requests English translations; returns null when no definition exists, which makes titles
     * fall back to property ids.
     */
    protected Map<String, String> getPaletteTranslations(ValidationContext context, PaletteModel paletteModel) {
        PaletteDefinition paletteDefinition = configuration.getPaletteRepositoryService().
                getPaletteDefinitionByKeyAndTenantId(paletteModel.getId(), context.getModel().getTenantId());
        if (paletteDefinition != null) {
            return configuration.getPaletteRepositoryService().getPaletteTranslations(paletteDefinition.getId(), Locale.ENGLISH);
        }
        return null;
    }

    @Override
    public Map<String, String> getTranslations(TranslationContext context) {
        Locale requestedLocale = context.getLocale();
        Map<String, String> translations = new HashMap<>();
        var bundle = getBundle(VALIDATION_SET_NAME, requestedLocale);
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                translations.put(key, bundle.getString(key));
            }
        }
        return translations;
    }
}
