/*
 * Checks a data dictionary model held as JSON. It requires a non-empty "types" node, then walks
 * each type and recurses into the properties of object types. Along the way it checks type
 * references, min/max constraints, file extension constraints, and expression and regex
 * constraints. Every problem is added to the context as an ERROR. The message names the type by a
 * label path such as "'Order' > 'Item'".
 */
package com.jalvibex.design.engine.impl.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.validation.ValidationType;

import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class DataDictionaryScopedValidator extends BaseScopedValidator {
    
    private static final String VALIDATION_SET_NAME = "flowable-platform-data-dictionary-validation";
    /**
     * Each comma-separated entry must start with a dot followed by letters, digits or spaces.
     * ".jpg, .png" and ".jpg,.png" match, while "jpg" and ".jpg;.png" do not.
     */
    private static final Pattern FILE_EXTENSION_PATTERN = Pattern.compile("^\\.[a-zA-Z0-9 ]+( *, *\\.[a-zA-Z0-9 ]+)*$");
    /**
     * These names pass without a typeRef. They may also be used as a typeRef without a matching
     * key under "types".
     */
    private static final Set<String> PRIMITIVE_TYPES = Set.of("string", "integer", "double", "boolean", "long", "date", "localDate", "jsonObject", "contentItem");

    @Override
    public void validate(ValidationContext context) {
        JsonNode modelNode = context.getNode();
        JsonNode types = modelNode.path("types");
        
        // A missing or empty "types" node yields a single noTypes error, and no type is checked.
        if (types == null || types.isMissingNode() || types.isEmpty()) {
            context.addValidation(createValidationDto("noTypes", "Types", "No types are defined.", context,
                            ValidationType.ERROR));
            
        } else {
            // Top-level keys are iterated with an empty prefix. The key itself never appears in
            // messages, because labels come from each node's "label" field.
            Iterator<String> fieldNames = types.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldNode = types.get(fieldName);
                validateType(fieldNode, context, types, "");
            }
        }
    }
    
    /**
     * A missing label reads as "", giving the label "''". A top-level "Order" becomes "'Order'",
     * and its property "Item" becomes "'Order' > 'Item'". After the type-specific switch, the
     * expression and regex checks run for every node, objects included.
     */
    protected void validateType(JsonNode fieldNode, ValidationContext context, JsonNode types, String prefix) {
        String label = fieldNode.path("label").asText();
        String errorLabel = prefix + "'" + label + "'";
        String type = fieldNode.path("type").asText();
        // A missing "type" reads as "" and falls into the default branch.
        switch (type) {
        case "object":
            JsonNode properties = fieldNode.path("properties");
            if (properties == null || properties.isMissingNode() || properties.isEmpty()) {
                context.addValidation(createValidationDto("emptyObject", errorLabel, "The type " + errorLabel + " is declared as an object, but without any fields.", context,
                                ValidationType.ERROR));
                
            } else {
                Iterator<String> fieldNames = properties.fieldNames();
                while (fieldNames.hasNext()) {
                    String fieldName = fieldNames.next();
                    // Nested properties are checked with the parent's label path plus " > " as the
                    // prefix.
                    validateType(properties.get(fieldName), context, types, errorLabel + " > ");
                }
            }
            break;

        case "array":
            JsonNode typeName = fieldNode.path("typeRef").path("typeName");
            // A present but empty typeName still reaches checkTypeIsValid with type "array". Since
            // "array" is not primitive, that case is also reported as an invalid reference.
            if (typeName == null || typeName.isMissingNode()) {
                context.addValidation(createValidationDto("invalidTypeReference", errorLabel, "The type " + errorLabel + " has an invalid reference.", context, ValidationType.ERROR));
                
            } else {
                checkTypeIsValid(context, types, type, typeName.asText(), errorLabel);
            }
            // Runs whether or not the reference was valid and compares constraints.minSize with
            // constraints.maxSize.
            checkMinMax(fieldNode, context, "Size", errorLabel, "minimumSizeLargerThanMaximumSize", " does have a minimum size which is larger than the maximum size.");
            break;

        case "string":
            // Compares minLength with maxLength; for example minLength 5 and maxLength 3 is
            // reported, while 3 and 3 is not.
            checkMinMax(fieldNode, context, "Length", errorLabel, "minimumLengthLargerThanMaximum", " does have a minimum length which is larger than the maximum length.");
            break;

        case "integer":
        case "double":
        case "long":
            // The empty suffix means the plain "min" and "max" constraints are compared.
            checkMinMax(fieldNode, context, "", errorLabel, "minimumLargerThanMaximum", " does have a minimum value which is larger than the maximum value.");
            break;

        case "contentItem":
            JsonNode fileExtensions = fieldNode.path("constraints").path("fileExtensions");
            // Only a textual fileExtensions value is checked; an absent or non-text constraint
            // passes.
            if (fileExtensions != null && fileExtensions.isTextual() && !FILE_EXTENSION_PATTERN.matcher(fileExtensions.asText()).matches()) {
                context.addValidation(createValidationDto("invalidFileExtensionConstraint", errorLabel,
                                "The type " + errorLabel + " has an invalid file extensions constraint, use ',' for file separation, e.g. '.jpg, .png'.", context,
                                ValidationType.ERROR));
            }
            break;

        default:
            // For example, "boolean" without a typeRef passes as primitive, and "address" without
            // a typeRef is reported. Any typeRef given must be primitive or a key under "types".
            checkTypeIsValid(context, types, type, fieldNode.path("typeRef").path("typeName").asText(), errorLabel);
            break;
        }

        checkExpression(fieldNode, context, errorLabel);
        checkRegex(fieldNode, context, errorLabel);
    }

    protected void checkMinMax(JsonNode fieldNode, ValidationContext context, String suffix, String errorLabel, String errorType, String suffixErrorMessage) {
        // Both bounds must be present; with only one of them nothing is compared.
        JsonNode min = fieldNode.path("constraints").path("min" + suffix);
        JsonNode max = fieldNode.path("constraints").path("max" + suffix);
        if (!min.isMissingNode() && !max.isMissingNode()) {
            // asDouble keeps fractions and yields 0 for non-numeric text. Equal bounds are
            // accepted.
            double minValue = min.asDouble();
            double maxValue = max.asDouble();
            if (maxValue < minValue) {
                context.addValidation(createValidationDto(errorType, errorLabel, "The type " + errorLabel + suffixErrorMessage, context, ValidationType.ERROR));
            }
        }
    }

    protected void checkRegex(JsonNode fieldNode, ValidationContext context, String errorLabel) {
        JsonNode pattern = fieldNode.path("constraints").path("pattern");
        if (pattern != null && pattern.isTextual()) {
            String patternText = pattern.asText();
            // A non-null message counts as invalid and is appended to the error text.
            String regexErrorMessage = ValidationUtils.getRegexErrorMessage(patternText);
            if (regexErrorMessage != null) {
                context.addValidation(createValidationDto("regexInvalid", errorLabel, "The type " + errorLabel + " does not have a valid regular expression: " + regexErrorMessage, context,
                                ValidationType.ERROR));
            }
        }
    }

    /**
     * An empty typeRef is valid only when the declared type is primitive. A non-empty typeRef is
     * looked up among the top-level keys of "types", not among labels.
     */
    protected void checkTypeIsValid(ValidationContext context, JsonNode types, String type, String typeRef, String errorLabel) {
        if (StringUtils.isEmpty(typeRef)) {
            if (!isPrimitiveType(type)) {
                context.addValidation(createValidationDto("invalidTypeReference", errorLabel, "The type " + errorLabel + " has an invalid reference.", context, ValidationType.ERROR));
            }
            
        } else if (!isPrimitiveType(typeRef) && types.path(typeRef).isMissingNode()) { // when primitive types can be referenced
            context.addValidation(createValidationDto("invalidTypeReference", errorLabel, "The type " + errorLabel + " has an invalid reference.", context, ValidationType.ERROR));
        }
    }

    protected void checkExpression(JsonNode fieldNode, ValidationContext context, String errorLabel) {
        JsonNode expression = fieldNode.path("constraints").path("expression");
        if (expression != null && expression.isTextual()) {
            String expressionText = expression.asText();
            // The "value" test is a plain substring check, so an expression that only mentions
            // "myvalue" also passes it.
            if (!ValidationUtils.isExpression(expressionText)) {
                context.addValidation(createValidationDto("expressionInvalid", errorLabel, "The type " + errorLabel + " does not contain a backend expression.", context,
                                ValidationType.ERROR));
            } else if (!expressionText.contains("value")) {
                context.addValidation(createValidationDto("expressionValueVariableMissing", errorLabel, "The type " + errorLabel + " does not use the variable 'value' inside the expression.", context,
                                ValidationType.ERROR));
            }
        }
    }

    protected boolean isPrimitiveType(String typeName) {
        // The null guard matters because Set.of sets throw NullPointerException from
        // contains(null).
        if (typeName == null) {
            return false;
        }
        return PRIMITIVE_TYPES.contains(typeName);
    }
    
    @Override
    protected String getValidatorSetName() {
        return VALIDATION_SET_NAME;
    }
}
