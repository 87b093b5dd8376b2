/*
 * Checks an event model's "payload" fields. A missing or empty payload only draws a warning.
 * Otherwise each field is checked for duplicate names, invalid full-payload combinations and JSON
 * correlation parameters. One warning is added at the end when no field is a correlation
 * parameter. Findings tied to a field carry an activityId such as "payload[2].type".
 */
package com.jalvibex.design.engine.impl.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.validation.ValidationDto;
import com.jalvibex.design.engine.api.validation.ValidationType;

import java.util.HashSet;
import java.util.Set;

public class EventScopedValidator extends BaseScopedValidator {

    private static final String VALIDATION_SET_NAME = "flowable-platform-event-validation";

    @Override
    public void validate(ValidationContext context) {
        JsonNode modelNode = context.getNode();
        JsonNode payload = modelNode.path("payload");
        // Only an empty array counts as empty here; any other present payload node is iterated.
        if (payload == null || payload.isMissingNode() || (payload.isArray() && payload.isEmpty())) {
            ValidationDto validationDto = createValidationDto("missingFields", "Fields", "No fields provided, typical events do have a payload.", context, ValidationType.WARNING);
            context.addValidation(validationDto);
            
        } else {
            Set<String> fieldNames = new HashSet<>();
            boolean hasCorrelationParameter = false;
            // Zero-based position of the current field, used to build the activityId paths.
            int i = 0;
            for (JsonNode item : payload) {
                // Missing name and type read as null rather than "". Two nameless fields therefore
                // collide, and the second is reported as a duplicate of 'null'.
                String name = item.path("name").asText(null);
                boolean correlationParameter = item.path("correlationParameter").asBoolean(false);
                boolean header = item.path("header").asBoolean(false);
                boolean isFullPayload = item.path("isFullPayload").asBoolean(false);
                String type = item.path("type").asText(null);
                
                // The check runs before the add, so the first occurrence is never reported, but
                // every later repeat is.
                if (fieldNames.contains(name)) {
                    // duplicate name
                    ValidationDto validationDto = createValidationDto("duplicateField", "Fields", "There are multiple fields with the name '" + name + "'.", context, ValidationType.ERROR);
                    validationDto.setActivityId("payload[" + i + "].name");
                    context.addValidation(validationDto);
                }
                fieldNames.add(name);
                
                if (isFullPayload) {
                    // A missing type is null and so also draws this warning.
                    if (!"json".equals(type) && !"string".equals(type)) {
                        // unusual type for full payload
                        ValidationDto validationDto = createValidationDto("fullPayloadUnusualType", "Fields", "Full payload is of a type which is not expected. The model will still work.", context, ValidationType.WARNING);
                        validationDto.setActivityId("payload[" + i + "].type");
                        context.addValidation(validationDto);
                    }
                    
                    if (header) {
                        // header and full payload doesn't make sense
                        ValidationDto validationDto = createValidationDto("headerAndFullPayloadNotValidCombination", "Fields", "Parameter '" + name + "' can't be header and full payload combined.", context, ValidationType.ERROR);
                        validationDto.setActivityId("payload[" + i + "].fullPayload");
                        context.addValidation(validationDto);
                    }
                    
                    if (correlationParameter) {
                        // correlation parameter and full payload doesn't make sense
                        ValidationDto validationDto = createValidationDto("correlationAndFullPayloadNotValidCombination", "Fields", "Parameter '" + name + "' can't be a correlation parameter and full payload combined.", context, ValidationType.ERROR);
                        validationDto.setActivityId("payload[" + i + "].fullPayload");
                        context.addValidation(validationDto);
                    }
                }
                
                // This check is independent of the full-payload checks. A full-payload JSON
                // correlation field gets both the combination error and this warning.
                if (correlationParameter && "json".equals(type)) {
                    // non primitive correlation parameter
                    ValidationDto validationDto = createValidationDto("correlationParameterOfTypeJson", "Fields", "Parameter '" + name + "' is of type JSON and a correlation parameter, it is recommended to use primitives as correlation parameter.", context, ValidationType.WARNING);
                    validationDto.setActivityId("payload[" + i + "].type");
                    context.addValidation(validationDto);
                }
                
                if (correlationParameter) {
                    hasCorrelationParameter = true;
                }
                
                i++;
            }
            
            // Reported at most once per model, and only when the payload branch ran.
            if (!hasCorrelationParameter) {
                ValidationDto validationDto = createValidationDto("noCorrelationParameterDefined", "Fields", "There is no correlation parameter defined, for inbound event the usage of a correlation parameter is recommended.", context, ValidationType.WARNING);
                context.addValidation(validationDto);
            }
        }
    }
    
    @Override
    protected String getValidatorSetName() {
        return VALIDATION_SET_NAME;
    }
}
