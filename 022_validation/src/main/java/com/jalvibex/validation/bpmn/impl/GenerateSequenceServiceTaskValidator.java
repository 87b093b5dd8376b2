/*
 * Checks service tasks bound to the generate-sequence delegate expression for exactly one
 * non-empty definitionKey and exactly one non-empty variableName extension element. validate runs
 * the two checks in order and independently, appending to the same list. A task missing both
 * therefore gets two errors. The model-level validate always throws, so only the
 * PlatformServiceTaskValidator path is usable.
 */
package com.jalvibex.validation.bpmn.impl;

import com.jalvibex.validation.bpmn.PlatformServiceTaskValidator;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.validation.ValidationError;
import org.flowable.validation.validator.ValidatorImpl;

public class GenerateSequenceServiceTaskValidator extends ValidatorImpl implements PlatformServiceTaskValidator {

    private static final String DELEGATE_EXPRESSION = "${generateSequenceServiceTask}";
    /**
     * Protected, like the two check methods, so subclasses can reuse the names and override either
     * check.
     */
    protected static final String DEFINITION_KEY = "definitionKey";
    protected static final String VARIABLE_NAME = "variableName";

    @Override
    public void validate(BpmnModel bpmnModel, List<ValidationError> validationErrors) {
        throw new UnsupportedOperationException("This validator can only be used as a " + PlatformServiceTaskValidator.class);
    }

    @Override
    public String getDelegateExpression() {
        return DELEGATE_EXPRESSION;
    }

    @Override
    public void validate(BpmnModel bpmnModel, Process process, ServiceTask serviceTask, List<ValidationError> errors) {
        // Neither check stops the other; both always run.
        validateDefinitionKey(process, serviceTask, errors);
        validateVariableName(process, serviceTask, errors);
    }

    /**
     * Only the exact camel-case name is looked up, with no lowercase fallback. The outcomes are:
     * one element with empty text gives an error on that element; zero elements gives an error on
     * the task; two or more gives a different error on the task.
     */
    protected void validateDefinitionKey(Process process, ServiceTask serviceTask, List<ValidationError> errors) {
        List<ExtensionElement> definitionKeys = serviceTask.getExtensionElements().getOrDefault(DEFINITION_KEY, Collections.emptyList());
        if (definitionKeys.size() == 1) {
            ExtensionElement definitionKeyExtensionElement = definitionKeys.get(0);
            String definitionKey = definitionKeyExtensionElement.getElementText();
            // isEmpty catches only null and "", so whitespace-only text is accepted.
            if (StringUtils.isEmpty(definitionKey)) {
                addError(errors, "generate-sequence-no-definition-key", process, serviceTask, definitionKeyExtensionElement, "'definitionKey' must be defined");
            }

        } else {
            String problem;
            String description;
            // An absent element reuses the same problem code as an empty single element. The two
            // cases differ only in whether the error carries the element.
            if (definitionKeys.isEmpty()) {
                problem = "generate-sequence-no-definition-key";
                description = "'definitionKey' must be defined";
            } else {
                problem = "generate-sequence-more-than-1-definition-key";
                description = "Only 1 'definitionKey' must be defined";
            }
            addError(errors, problem, process, serviceTask, description);
        }
    }

    /**
     * Mirrors validateDefinitionKey for the variableName element, with its own problem codes.
     */
    protected void validateVariableName(Process process, ServiceTask serviceTask, List<ValidationError> errors) {
        List<ExtensionElement> variableNames = serviceTask.getExtensionElements().getOrDefault(VARIABLE_NAME, Collections.emptyList());
        if (variableNames.size() == 1) {
            ExtensionElement variableNameExtensionElement = variableNames.get(0);
            String variableName = variableNameExtensionElement.getElementText();
            if (StringUtils.isEmpty(variableName)) {
                addError(errors, "generate-sequence-no-variable-name", process, serviceTask, variableNameExtensionElement, "'variableName' must be defined");
            }

        } else {
            String problem;
            String description;
            // Two variableName elements give one "more-than-1" error even if both are filled, and
            // their texts are not checked.
            if (variableNames.isEmpty()) {
                problem = "generate-sequence-no-variable-name";
                description = "'variableName' must be defined";
            } else {
                problem = "generate-sequence-more-than-1-variable-name";
                description = "Only 1 'variableName' must be defined";
            }
            addError(errors, problem, process, serviceTask, description);
        }
    }
}
