/*
 * Validates every service task in a case whose type equals "mail", ignoring case. It reads each
 * setting through `getStringOrExpressionExtensionElementValue`, which scans the task's field
 * extensions. A missing recipient (to, cc and bcc all empty) or a missing body (text, textVar,
 * html and htmlVar all empty) is an error. A missing subject is only a warning.
 */
package com.jalvibex.validation.cmmn.impl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.FieldExtension;
import org.flowable.cmmn.model.ServiceTask;
import org.flowable.cmmn.validation.CaseValidationContext;
import org.flowable.cmmn.validation.validator.impl.CaseLevelValidator;

public class MailServiceTaskValidator extends CaseLevelValidator {
    
    private static final String TO = "to";
    private static final String CC = "cc";
    private static final String BCC = "bcc";
    
    private static final String SUBJECT = "subject";
    
    private static final String TEXT = "text";
    private static final String TEXT_VAR = "textVar";
    private static final String HTML = "html";
    private static final String HTML_VAR = "htmlVar";

    @Override
    protected void executeValidation(CmmnModel model, Case caze, CaseValidationContext validationContext) {
        List<ServiceTask> serviceTasks = caze.findPlanItemDefinitionsOfType(ServiceTask.class);
        for (ServiceTask serviceTask : serviceTasks) {
            if ("mail".equalsIgnoreCase(serviceTask.getType())) {
                
                String toValue = getStringOrExpressionExtensionElementValue(TO, serviceTask);
                String ccValue = getStringOrExpressionExtensionElementValue(CC, serviceTask);
                String bccValue = getStringOrExpressionExtensionElementValue(BCC, serviceTask);
                // Any single recipient field is enough. For example, only `bcc` set passes this
                // check.
                if (StringUtils.isEmpty(toValue) && StringUtils.isEmpty(ccValue) && StringUtils.isEmpty(bccValue)) {
                    validationContext.addError("mail-task-no-recipient-set", caze, serviceTask, serviceTask, "No recipient value provided for mail task");
                }
                
                String subjectValue = getStringOrExpressionExtensionElementValue(SUBJECT, serviceTask);
                if (StringUtils.isEmpty(subjectValue)) {
                    validationContext.addWarning("mail-task-no-to-subject", caze, serviceTask, serviceTask, "No subject value provided for mail task");
                }
                
                String textBodyValue = getStringOrExpressionExtensionElementValue(TEXT, serviceTask);
                String textVarValue = getStringOrExpressionExtensionElementValue(TEXT_VAR, serviceTask);
                String htmlBodyValue = getStringOrExpressionExtensionElementValue(HTML, serviceTask);
                String htmlVarValue = getStringOrExpressionExtensionElementValue(HTML_VAR, serviceTask);
                // Plain text and HTML, given either inline or through a variable, each count as a
                // body.
                if (StringUtils.isEmpty(textBodyValue) && StringUtils.isEmpty(textVarValue) 
                        && StringUtils.isEmpty(htmlBodyValue) && StringUtils.isEmpty(htmlVarValue)) {
                    validationContext.addError("mail-task-no-to-body", caze, serviceTask, serviceTask, "No body value provided for mail task");
                }
            }
        }

    }
    
    /**
     * Returns the value of the field extension whose name matches `fieldName`, ignoring case. The
     * string value is preferred, and the expression is used when the string value is empty.
     * Returns null when no field matches. The loop does not stop at the first match, so if several
     * fields match, the last one wins.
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
