/*
 * Checks that a service task bound to the generate-document delegate expression carries exactly
 * one templateKey extension element with non-empty text. getDelegateExpression returns the
 * expression this validator is tied to. The four-argument validate inspects only the task's
 * extension elements and appends errors. The model-level validate always throws.
 */
package com.jalvibex.validation.bpmn.impl;

import com.jalvibex.validation.bpmn.PlatformServiceTaskValidator;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.validation.ValidationError;
import org.flowable.validation.validator.ValidatorImpl;

public class GenerateDocumentServiceTaskValidator extends ValidatorImpl implements PlatformServiceTaskValidator {

    private static final String DELEGATE_EXPRESSION = "${generateDocumentService}";
    private static final String TEMPLATE_KEY = "templateKey";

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
        // Looks up the exact name first. getOrDefault turns a missing key into an empty list, so
        // the size checks below never see null.
        List<ExtensionElement> templateKeys = serviceTask.getExtensionElements().getOrDefault(TEMPLATE_KEY, Collections.emptyList());
        if (templateKeys.isEmpty()) {
            // Falls back to the lowercase name "templatekey" only when the exact name had no
            // entries, so the two spellings are never added together. One templateKey plus two
            // templatekey counts as one.
            templateKeys = serviceTask.getExtensionElements().getOrDefault(TEMPLATE_KEY.toLowerCase(Locale.ROOT), Collections.emptyList());
        }

        // With exactly one element, its text must be non-empty. Null or "" gives an error pointing
        // at that element, while whitespace such as " " passes StringUtils.isEmpty.
        if (templateKeys.size() == 1) {
            ExtensionElement templateKeyExtensionElement = templateKeys.get(0);
            String templateKey = templateKeyExtensionElement.getElementText();
            if (StringUtils.isEmpty(templateKey)) {
                addError(errors, "generate-document-no-template-key", process, serviceTask, templateKeyExtensionElement, "'templateKey' must be defined");
            }

        } else {
            String problem;
            String description;
            // Zero elements and two or more share this branch. The error is attached to the task
            // alone because no single element is at fault.
            if (templateKeys.isEmpty()) {
                problem = "generate-document-no-template-key";
                description = "'templateKey' must be defined";
            } else {
                problem = "generate-document-more-than-1-template-key";
                description = "Only 1 'templateKey' must be defined";
            }
            addError(errors, problem, process, serviceTask, description);
        }
    }
}
