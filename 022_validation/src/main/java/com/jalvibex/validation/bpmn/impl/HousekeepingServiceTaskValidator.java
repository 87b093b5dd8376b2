/*
 * Checks service tasks bound to the housekeeping delegate expression. The task needs exactly one
 * scopeType extension element whose text is cmmn or bpmn or contains an expression marker. It also
 * needs at least one queryParameter element, each with non-empty name and value attributes.
 * validate always runs the scope check and then the query check into the same list. The
 * model-level validate always throws.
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

public class HousekeepingServiceTaskValidator extends ValidatorImpl implements PlatformServiceTaskValidator {

    private static final String DELEGATE_EXPRESSION = "${housekeepingServiceTask}";
    protected static final String SCOPE_TYPE = "scopeType";
    protected static final String QUERY_PARAMETER = "queryParameter";
    /**
     * Names of attributes on each queryParameter element, not names of child elements.
     */
    protected static final String PARAMETER_NAME = "name";
    protected static final String PARAMETER_VALUE = "value";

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
        validateScopeType(process, serviceTask, errors);
        validateQueryParameters(process, serviceTask, errors);
    }

    protected void validateScopeType(Process process, ServiceTask serviceTask, List<ValidationError> errors) {
        List<ExtensionElement> scopeTypes = serviceTask.getExtensionElements().getOrDefault(SCOPE_TYPE, Collections.emptyList());
        if (scopeTypes.size() == 1) {
            ExtensionElement scopeTypeExtensionElement = scopeTypes.get(0);
            String scopeType = scopeTypeExtensionElement.getElementText();
            // Empty text is reported first. Otherwise any text containing "${" is accepted
            // unchecked, as it may be an expression. All other text must match "cmmn" or "bpmn"
            // exactly and case-sensitively, so "BPMN" or " bpmn" is rejected.
            if (StringUtils.isEmpty(scopeType)) {
                addError(errors, "housekeeping-no-scope-type", process, serviceTask, scopeTypeExtensionElement, "'scopeType' must be defined");

            } else if (!scopeType.contains("${") && !scopeType.equals("cmmn") && !scopeType.equals("bpmn")) {
                addError(errors, "housekeeping-scope-type-not-supported", process, serviceTask, scopeTypeExtensionElement, 
                        "The configured scope type is not supported. It must be one of cmmn, bpmn or an expression that resolve to cmmn or bpmn");
            }

        } else {
            String problem;
            String description;
            // Zero and several scopeType elements both end here, with the error attached to the
            // task rather than to an element.
            if (scopeTypes.isEmpty()) {
                problem = "housekeeping-no-scope-type";
                description = "'scopeType' must be defined";
            } else {
                problem = "housekeeping-more-than-1-scope-type";
                description = "Only 1 'scopeType' must be defined";
            }
            addError(errors, problem, process, serviceTask, description);
        }
    }

    protected void validateQueryParameters(Process process, ServiceTask serviceTask, List<ValidationError> errors) {
        List<ExtensionElement> queryParameters = serviceTask.getExtensionElements().getOrDefault(QUERY_PARAMETER, Collections.emptyList());
        // Having no queryParameter elements at all is a single error on the task. The
        // per-parameter checks run only when at least one exists.
        if (queryParameters.isEmpty()) {
            addError(errors, "housekeeping-no-query-criteria", process, serviceTask, "At least one query criteria parameter has to be provided.");
            
        } else {
            for (ExtensionElement queryParameter : queryParameters) {
                // A null namespace reads the unqualified attribute.
                String name = queryParameter.getAttributeValue(null, PARAMETER_NAME);
                if (StringUtils.isEmpty(name)) {
                    addError(errors, "housekeeping-query-criteria-parameter-missing-name", process, serviceTask, queryParameter, "Query criteria parameter name has to be provided.");
                }
                
                // The value is checked even when the name is missing, so a parameter with neither
                // gets two errors. The message includes the name only when one exists: name
                // "status" with no value gives "... for parameter status has to be provided."
                String value = queryParameter.getAttributeValue(null, PARAMETER_VALUE);
                if (StringUtils.isEmpty(value)) {
                    if (StringUtils.isNotEmpty(name)) {
                        addError(errors, "housekeeping-query-criteria-parameter-missing-value", process, serviceTask, queryParameter, "Query criteria parameter value for parameter " + name + " has to be provided.");
                        
                    } else {
                        addError(errors, "housekeeping-query-criteria-parameter-missing-value", process, serviceTask, queryParameter, "Query criteria parameter value has to be provided.");
                    }
                }
            }
        }
    }
}
