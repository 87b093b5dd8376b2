/*
 * Checks an SLA definition held as a JSON tree and appends an error to the shared
 * ValidationContext for each missing or malformed setting, collecting every finding rather than
 * stopping at the first. validate first checks the due-date settings that slaType selects. It then
 * hands each of the four step lists to validateStepDefinitions, which walks the steps in order,
 * dispatches on each step's action and checks that action's configuration. getStepReference builds
 * the readable step label used in the errors, and getActionValue reads properties that may hold
 * either a literal value or an expression, with expression and number syntax checked through
 * ValidationUtils.
 */
package com.jalvibex.design.engine.impl.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.validation.ValidationType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SlaScopedValidator extends BaseScopedValidator {
    
    /**
     * Returned by getValidatorSetName as the fixed set name of this validator.
     */
    private static final String VALIDATION_SET_NAME = "flowable-platform-sla-validation";
    
    /**
     * Step type labels passed to validateStepDefinitions; each starts the step reference in
     * messages, and ESCALATION_TYPE also switches on the extra trigger-time check.
     */
    private static final String INITIALIZATION_TYPE = "Initialization";
    private static final String ASSIGNMENT_TYPE = "Assignment";
    private static final String ESCALATION_TYPE = "Escalation";
    private static final String COMPLETION_TYPE = "Completion";

    @Override
    public void validate(ValidationContext context) {
        JsonNode modelNode = context.getNode();
        // slaType selects which due-date settings are required: an empty value acts like
        // completion only, while "all" requires both completion and reaction settings.
        String slaType = getStringValue("slaType", modelNode);
        // Matches empty, all or completion ignoring case; for example slaType "inProgressStart"
        // skips this block, so a missing completion setting is then not reported.
        if (StringUtils.isEmpty(slaType) || "all".equalsIgnoreCase(slaType) || "completion".equalsIgnoreCase(slaType)) {
            String completionValue = getStringValue("completionDueDateValue", modelNode);
            String completionExpression = getStringValue("completionDueDateExpression", modelNode);
            // Either a fixed value or an expression satisfies the requirement; only the expression
            // form has its syntax checked here, the fixed value is not format-checked.
            if (StringUtils.isEmpty(completionValue) && StringUtils.isEmpty(completionExpression)) {
                context.addValidation(createValidationDto("missingCompletionTimeConfig", "Definition", "Missing completion time configuration value", context, ValidationType.ERROR));
                
            } else if (StringUtils.isNotEmpty(completionExpression) &&  !ValidationUtils.isExpression(completionExpression)) {
                context.addValidation(createValidationDto("missingCompletionTimeConfig", "Definition", "Invalid completion time configuration expression", context, ValidationType.ERROR));
                
            }
        } 
        
        // Reaction time is required only for all or inProgressStart, so an empty slaType never
        // requires it.
        if ("all".equalsIgnoreCase(slaType) || "inProgressStart".equalsIgnoreCase(slaType)) {
            String reactionValue = getStringValue("inProgressStartDueDateValue", modelNode);
            String reactionExpression = getStringValue("inProgressStartDueDateExpression", modelNode);
            if (StringUtils.isEmpty(reactionValue) && StringUtils.isEmpty(reactionExpression)) {
                context.addValidation(createValidationDto("missingReactionTimeConfig", "Definition", "Missing reaction time configuration value", context, ValidationType.ERROR));
                
            } else if (StringUtils.isNotEmpty(reactionExpression) &&  !ValidationUtils.isExpression(reactionExpression)) {
                context.addValidation(createValidationDto("missingReactionTimeConfig", "Definition", "Invalid reaction time configuration expression", context, ValidationType.ERROR));
                
            }
        } 
        
        // get returns null when a list is absent, which validateStepDefinitions treats as nothing
        // to check; the lists are checked in this fixed order, so their errors appear as
        // initialization, assignment, completion, then escalation.
        JsonNode initializationDefinitions = modelNode.get("initializationDefinitions");
        validateStepDefinitions(initializationDefinitions, INITIALIZATION_TYPE, context);
        
        JsonNode assignmentDefinitions = modelNode.get("assignmentDefinitions");
        validateStepDefinitions(assignmentDefinitions, ASSIGNMENT_TYPE, context);
        
        JsonNode completionDefinitions = modelNode.get("completionDefinitions");
        validateStepDefinitions(completionDefinitions, COMPLETION_TYPE, context);
        
        JsonNode escalationDefinitions = modelNode.get("escalationDefinitions");
        validateStepDefinitions(escalationDefinitions, ESCALATION_TYPE, context);
    }
    
    /**
     * Checks each step of one list, numbering steps from 1 so the third escalation step with an
     * email action is labelled "Escalation step 3 (Send email): ". A null or empty list adds
     * nothing.
     */
    protected void validateStepDefinitions(JsonNode stepDefinitions, String stepType, ValidationContext context) {
        if (stepDefinitions != null && stepDefinitions.size() > 0) {
            int stepCounter = 0;
            for (JsonNode stepNode : stepDefinitions) {
                stepCounter++;
                
                String action = getStringValue("action", stepNode);
                // Only escalation steps need a trigger time, and either the value or the
                // expression is enough.
                if (ESCALATION_TYPE.equalsIgnoreCase(stepType)) {
                    String escalationTimeValue = getStringValue("escalationTimeValue", stepNode);
                    String escalationTimeExpression = getStringValue("escalationTimeExpression", stepNode);
                    if (StringUtils.isEmpty(escalationTimeValue) && StringUtils.isEmpty(escalationTimeExpression)) {
                        context.addValidation(createValidationDto("missingEscalationTimeValue", getStepReference(action, stepType, stepCounter) + "missing time value", "Missing escalation time value in the step configuration", context, ValidationType.ERROR));
                    }
                }
                
                // path is used instead of get so an absent actionConfig yields a missing node
                // rather than null; the checks below then find no properties and report the
                // missing values.
                JsonNode actionConfigNode = stepNode.path("actionConfig");
                
                // Actions are compared ignoring case, so "Email" also takes this branch; the to,
                // subject and body checks are independent, so one step can yield up to three
                // errors.
                if ("email".equalsIgnoreCase(action)) {
                    // getActionValue resolves the literal or expression form, so a to list of
                    // ["a@x","b@y"] becomes "a@x,b@y", while an empty list becomes "" and is
                    // reported missing.
                    String toValue = getActionValue("to", actionConfigNode);
                    if (StringUtils.isEmpty(toValue)) {
                        context.addValidation(createValidationDto("missingActionEmailTo", getStepReference(action, stepType, stepCounter) + "missing email to", "Missing email to value in the step configuration", context, ValidationType.ERROR));
                    }
                    String subjectValue = getActionValue("subject", actionConfigNode);
                    if (StringUtils.isEmpty(subjectValue)) {
                        context.addValidation(createValidationDto("missingActionEmailSubject", getStepReference(action, stepType, stepCounter) + "missing email subject", "Missing email subject value in the step configuration", context, ValidationType.ERROR));
                    }
                    String bodyValue = getActionValue("body", actionConfigNode);
                    if (StringUtils.isEmpty(bodyValue)) {
                        context.addValidation(createValidationDto("missingActionEmailBody", getStepReference(action, stepType, stepCounter) +"missing email body", "Missing email body value in the step configuration", context, ValidationType.ERROR));
                    }
                    
                } else if ("variable".equalsIgnoreCase(action)) {
                    // Only an array config is inspected; any other shape adds no error for a
                    // variable step.
                    if (actionConfigNode != null && actionConfigNode.isArray() && actionConfigNode.size() > 0) {
                        for (JsonNode variableNode : actionConfigNode) {
                            String variableName = getStringValue("name", variableNode);
                            // Entries without a name are skipped; each named entry lacking a value
                            // adds its own error naming that variable.
                            if (StringUtils.isNotEmpty(variableName)) {
                                String value = getStringValue("value", variableNode);
                                if (StringUtils.isEmpty(value)) {
                                    context.addValidation(createValidationDto("missingActionVariableValue", getStepReference(action, stepType, stepCounter) + "missing variable value", "Missing variable value in the step configuration for " + variableName, context, ValidationType.ERROR));
                                }
                            }
                        }
                    }
                    
                } else if ("assignment".equalsIgnoreCase(action)) {
                    if (actionConfigNode != null && actionConfigNode.isArray() && actionConfigNode.size() > 0) {
                        for (JsonNode assignmentNode : actionConfigNode) {
                            String assignmentType = getStringValue("type", assignmentNode);
                            // Entries without a type are skipped.
                            if (StringUtils.isNotEmpty(assignmentType)) {
                                String selectionType = getStringValue("selectionType", assignmentNode);
                                // static needs a non-null value that, when an array, has at least
                                // one element; expression needs a non-empty expression; any other
                                // selectionType is not checked.
                                if ("static".equalsIgnoreCase(selectionType)) {
                                    if (!assignmentNode.hasNonNull("value")) {
                                        context.addValidation(createValidationDto("missingActionAssignmentValue", getStepReference(action, stepType, stepCounter) + "missing assignment value", "Missing assignment value in the step configuration for " +assignmentType, context, ValidationType.ERROR));
                                        
                                    } else {
                                        JsonNode valueNode = assignmentNode.path("value");
                                        if (valueNode.isArray() && valueNode.size() == 0) {
                                            context.addValidation(createValidationDto("missingActionAssignmentValue", getStepReference(action, stepType, stepCounter) + "missing assignment value", "Missing assignment value in the step configuration for " +assignmentType, context, ValidationType.ERROR));
                                        }
                                    }
                                    
                                } else if ("expression".equalsIgnoreCase(selectionType)) {
                                    String expressionValue = getStringValue("expression", assignmentNode);
                                    if (StringUtils.isEmpty(expressionValue)) {
                                        context.addValidation(createValidationDto("missingActionAssignmentValue", getStepReference(action, stepType, stepCounter) + "missing assignment expression", "Missing assignment expression in the step configuration for " + assignmentType, context, ValidationType.ERROR));
                                    }
                                }
                            }
                        }
                    }
                    
                } else if ("sendconversationmessage".equalsIgnoreCase(action)) {
                    // Unlike the email properties, these two are read directly from actionConfig
                    // through getStringValue rather than through getActionValue.
                    String conversationId = getStringValue("conversationId", actionConfigNode);
                    if (StringUtils.isEmpty(conversationId)) {
                        context.addValidation(createValidationDto("missingActionConversationId", getStepReference(action, stepType, stepCounter) + "missing conversation id", "Missing conversation id in the step configuration", context, ValidationType.ERROR));
                    }
                    String messageText = getStringValue("messageText", actionConfigNode);
                    if (StringUtils.isEmpty(messageText)) {
                        context.addValidation(createValidationDto("missingActionConversationMessageText", getStepReference(action, stepType, stepCounter) + "missing conversation message text", "Missing conversation message text in the step configuration", context, ValidationType.ERROR));
                    }
                } else if ("priority".equalsIgnoreCase(action)) {
                    // The mode flag decides which property is checked: "expression" needs a
                    // non-blank valueExpression that passes isExpression; anything else, including
                    // an absent flag, needs value to be digits only, so "5" passes while "-1" or
                    // "2.5" fails.
                    String withExpressionValueType = getStringValue("withExpressionValueType", actionConfigNode);
                    if ("expression".equalsIgnoreCase(withExpressionValueType)) {
                        String expressionValue = getStringValue("valueExpression", actionConfigNode);
                        if (StringUtils.isBlank(expressionValue)) {
                            // The priority and expression errors pass the bare step reference as
                            // the second argument, without the descriptive suffix the other
                            // actions append.
                            context.addValidation(createValidationDto("missingActionPriorityExpression", getStepReference(action, stepType, stepCounter), "Missing priority action expression", context, ValidationType.ERROR));
                            
                        } else if (!ValidationUtils.isExpression(expressionValue)) {
                            context.addValidation(createValidationDto("invalidActionPriorityExpression", getStepReference(action, stepType, stepCounter), "Invalid priority action expression", context, ValidationType.ERROR));
                            
                        }
                    } else {
                        String value = getStringValue("value", actionConfigNode);
                        if (StringUtils.isEmpty(value)) {
                            context.addValidation(createValidationDto("missingActionPriorityValue", getStepReference(action, stepType, stepCounter), "Missing priority action value", context, ValidationType.ERROR));
                            
                        } else if (!ValidationUtils.isValidNumber(value)) {
                            context.addValidation(createValidationDto("invalidActionPriorityValue", getStepReference(action, stepType, stepCounter), "Invalid priority action value", context, ValidationType.ERROR));
                            
                        }
                    }
                    
                } else if ("expression".equalsIgnoreCase(action)) {
                    // value must be present and contain an expression marker, so a literal such as
                    // "true" is reported invalid.
                    String value = getStringValue("value", actionConfigNode);
                    if (StringUtils.isEmpty(value)) {
                        context.addValidation(createValidationDto("missingActionExpressionValue", getStepReference(action, stepType, stepCounter), "Missing expression action value", context, ValidationType.ERROR));
                        
                    } else if (!ValidationUtils.isExpression(value)) {
                        context.addValidation(createValidationDto("invalidActionExpressionValue", getStepReference(action, stepType, stepCounter), "Invalid expression action value", context, ValidationType.ERROR));
                    }
                    
                } else {
                    // Any other action, including startProcess, startCase or no action at all, is
                    // accepted only when actionConfig.key.value is present and non-empty; a config
                    // without key, or no config, goes to the else branch.
                    if (actionConfigNode != null && !actionConfigNode.isNull() && actionConfigNode.hasNonNull("key")) {
                        JsonNode actionKeyNode = actionConfigNode.get("key");
                        if (!actionKeyNode.hasNonNull("value") || StringUtils.isEmpty(actionKeyNode.get("value").asText())) {
                            context.addValidation(createValidationDto("missingActionConfig", getStepReference(action, stepType, stepCounter) + "missing action configuration", "Missing action configuration", context, ValidationType.ERROR));
                        }
                        
                    } else {
                        context.addValidation(createValidationDto("missingActionConfig", getStepReference(action, stepType, stepCounter) + "missing action configuration", "Missing action configuration", context, ValidationType.ERROR));
                    }
                }
            }
        }
    }
    
    /**
     * Builds the error prefix from the step type, the 1-based counter and a readable action label;
     * an unlisted or null action leaves the label empty, giving for example "Initialization step 1
     * (): ".
     */
    protected String getStepReference(String action, String stepType, int counter) {
        String actionDescription = "";
        if ("startProcess".equalsIgnoreCase(action)) {
            actionDescription = "Execute process";
            
        } else if ("startCase".equalsIgnoreCase(action)) {
            actionDescription = "Execute case";
            
        } else if ("expression".equalsIgnoreCase(action)) {
            actionDescription = "Execution expression";
            
        } else if ("priority".equalsIgnoreCase(action)) {
            actionDescription = "Change priority";
            
        } else if ("assignment".equalsIgnoreCase(action)) {
            actionDescription = "Change assignment";
            
        } else if ("variable".equalsIgnoreCase(action)) {
            actionDescription = "Set or change variable";
            
        } else if ("sendconversationmessage".equalsIgnoreCase(action)) {
            actionDescription = "Send conversation message";
            
        } else if ("email".equalsIgnoreCase(action)) {
            actionDescription = "Send email";
        }
        return stepType + " step " + counter + " (" + actionDescription + "): ";
    }
    
    /**
     * Reads a property stored as an object with a withExpressionValueType mode and returns null
     * when the property is absent or null, when the mode's own field is missing, or when the mode
     * is neither "default" nor "expression" (compared case-sensitively).
     */
    protected String getActionValue(String propertyName, JsonNode actionConfigNode) {
        String actionValue = null;
        if (actionConfigNode != null && !actionConfigNode.isNull() && actionConfigNode.hasNonNull(propertyName)) {
            JsonNode actionPropNode = actionConfigNode.get(propertyName);
            // asText with a fallback yields "default" when the mode field is missing, so an object
            // holding only a value is read as a literal.
            String withExpressionValueType = actionPropNode.path("withExpressionValueType").asText("default");
            if ("default".equals(withExpressionValueType) && actionPropNode.hasNonNull("value")) {
                JsonNode valueNode = actionPropNode.get("value");
                if (valueNode.isArray()) {
                    List<String> values = new ArrayList<>();
                    for (JsonNode valueItem : valueNode) {
                        values.add(valueItem.asText());
                    }
                    // Items are joined with commas, so two addresses become one comma-separated
                    // string and an empty array becomes an empty string.
                    actionValue = String.join(",", values);
                } else {
                    actionValue = valueNode.asText();
                }
                
            } else if ("expression".equals(withExpressionValueType) && actionPropNode.hasNonNull("valueExpression")) {
                actionValue = actionPropNode.get("valueExpression").asText();
                
            }
        }
        return actionValue;
    }

    @Override
    protected String getValidatorSetName() {
        return VALIDATION_SET_NAME;
    }
    
}
