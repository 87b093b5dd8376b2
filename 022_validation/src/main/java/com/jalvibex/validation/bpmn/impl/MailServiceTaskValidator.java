/*
 * Warns for each mail-type service task in the process whose subject field resolves to empty.
 * executeValidation picks service tasks whose type equals "mail" ignoring case. It asks
 * getStringOrExpressionExtensionElementValue for the subject field, which returns the field's
 * string value or, failing that, its expression.
 */
package com.jalvibex.validation.bpmn.impl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FieldExtension;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.validation.ValidationError;
import org.flowable.validation.validator.ProcessLevelValidator;

public class MailServiceTaskValidator extends ProcessLevelValidator { 
    private static final String SUBJECT = "subject";
    
    @Override
    protected void executeValidation(BpmnModel bpmnModel, Process process, List<ValidationError> validationErrors) {
        List<ServiceTask> serviceTasks = process.findFlowElementsOfType(ServiceTask.class); 
        for (ServiceTask serviceTask : serviceTasks) {
            if ("mail".equalsIgnoreCase(serviceTask.getType())) {
                String subjectValue = getStringOrExpressionExtensionElementValue(SUBJECT, serviceTask);
                if (StringUtils.isEmpty(subjectValue)) {
                    // This is a warning, not an error, so a missing subject is reported without
                    // being treated as an error.
                    addWarning(validationErrors, "mail-task-no-subject-set", process, serviceTask, "No subject value provided for mail task");
                }
            }
        }
    }

    /**
     * Field names match ignoring case, and for each match the string value is taken, falling back
     * to the expression when the string is empty. The loop never stops early, so the last matching
     * field wins: a filled first "subject" followed by an empty second one yields the second's
     * expression, possibly null. Returns null when no field matches or the task has none.
     */
    protected String getStringOrExpressionExtensionElementValue(String fieldName, ServiceTask serviceTask) {
        List<FieldExtension> fieldExtensions = serviceTask.getFieldExtensions();
        String value = null;
        if (fieldExtensions != null && !fieldExtensions.isEmpty()) {
            for (FieldExtension fieldExtension : fieldExtensions) {
                if (fieldName.equalsIgnoreCase(fieldExtension.getFieldName())) {
                    value = fieldExtension.getStringValue();
                    if (StringUtils.isEmpty(value)) {
                        value = fieldExtension.getExpression();
                    }
                }
            }
        }
        return value;
    }
    
}
