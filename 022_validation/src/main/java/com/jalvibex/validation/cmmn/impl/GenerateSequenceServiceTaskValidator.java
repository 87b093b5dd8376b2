/*
 * Checks that a generate-sequence service task has exactly one `definitionKey` extension element
 * and exactly one `variableName` extension element, each with non-empty text. `validate` runs the
 * two checks one after the other, and each check reports on its own. A task missing both therefore
 * gets two errors. The two checks follow the same pattern: a single element with empty text is
 * reported against that element, and a count of zero or more than one is reported against the
 * task.
 */
package com.jalvibex.validation.cmmn.impl;

import com.jalvibex.validation.cmmn.PlatformServiceTaskValidator;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.ServiceTask;
import org.flowable.cmmn.validation.CaseValidationContext;

public class GenerateSequenceServiceTaskValidator implements PlatformServiceTaskValidator {

    private static final String DELEGATE_EXPRESSION = "${generateSequenceServiceTask}";
    /**
     * These element names are protected, so subclasses can use them in their own checks.
     */
    protected static final String DEFINITION_KEY = "definitionKey";
    protected static final String VARIABLE_NAME = "variableName";

    @Override
    public String getDelegateExpression() {
        return DELEGATE_EXPRESSION;
    }

    @Override
    public void validate(CmmnModel cmmnModel, Case caze, ServiceTask serviceTask, CaseValidationContext validationContext) {
        validateDefinitionKey(caze, serviceTask, validationContext);
        validateVariableName(caze, serviceTask, validationContext);
    }

    /**
     * Exactly one element is required. For example, two `definitionKey` elements give
     * "generate-sequence-more-than-1-definition-key", and neither element's text is checked.
     */
    protected void validateDefinitionKey(Case caze, ServiceTask serviceTask, CaseValidationContext validationContext) {
        List<ExtensionElement> definitionKeys = serviceTask.getExtensionElements().getOrDefault(DEFINITION_KEY, Collections.emptyList());
        if (definitionKeys.size() == 1) {
            ExtensionElement definitionKey = definitionKeys.get(0);
            String definitionKeyValue = definitionKey.getElementText();
            // A present but empty element uses the same error code as a missing one, but it is
            // attached to the element instead of the task.
            if (StringUtils.isEmpty(definitionKeyValue)) {
                validationContext.addError("generate-sequence-no-definition-key", caze, serviceTask, definitionKey, "'" + DEFINITION_KEY + "' must be defined");
            }

        } else {
            String problem;
            String description;
            if (definitionKeys.isEmpty()) {
                problem = "generate-sequence-no-definition-key";
                description = "'" + DEFINITION_KEY + "' must be defined";
            } else {
                problem = "generate-sequence-more-than-1-definition-key";
                description = "Only 1 '" + DEFINITION_KEY + "' must be defined";
            }

            validationContext.addError(problem, caze, serviceTask, serviceTask, description);
        }
    }

    /**
     * Applies the same one-element rule to `variableName`, independently of the definition key
     * result.
     */
    protected void validateVariableName(Case caze, ServiceTask serviceTask, CaseValidationContext validationContext) {
        List<ExtensionElement> variableNames = serviceTask.getExtensionElements().getOrDefault(VARIABLE_NAME, Collections.emptyList());
        if (variableNames.size() == 1) {
            ExtensionElement variableName = variableNames.get(0);
            String variableNameValue = variableName.getElementText();
            if (StringUtils.isEmpty(variableNameValue)) {
                validationContext.addError("generate-sequence-no-variable-name", caze, serviceTask, variableName, "'" + VARIABLE_NAME + "' must be defined");
            }

        } else {
            String problem;
            String description;
            if (variableNames.isEmpty()) {
                problem = "generate-sequence-no-variable-name";
                description = "'" + VARIABLE_NAME + "' must be defined";
            } else {
                problem = "generate-sequence-more-than-1-variable-name";
                description = "Only 1 '" + VARIABLE_NAME + "' must be defined";
            }

            validationContext.addError(problem, caze, serviceTask, serviceTask, description);
        }
    }
}
