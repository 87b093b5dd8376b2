/*
 * Checks service tasks bound to the merge-document delegate expression for exactly one
 * inputDocuments extension element with non-empty text. getDelegateExpression returns the
 * expression this validator is tied to. The model-level validate always throws, so only the
 * four-argument validate is usable.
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

public class MergeDocumentServiceTaskValidator extends ValidatorImpl implements PlatformServiceTaskValidator {

    private static final String DELEGATE_EXPRESSION = "${mergeDocumentService}";
    private static final String INPUT_DOCUMENTS = "inputDocuments";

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
        // Only the exact name is looked up. A missing key becomes an empty list, so the branches
        // below never see null.
        List<ExtensionElement> inputDocumentsElements = serviceTask.getExtensionElements().getOrDefault(INPUT_DOCUMENTS, Collections.emptyList());
        // With a single element, only null or "" text is rejected, and the error points at that
        // element. The text is not parsed, so any non-empty string passes.
        if (inputDocumentsElements.size() == 1) {
            ExtensionElement inputDocumentsElement = inputDocumentsElements.get(0);
            String inputDocumentsText = inputDocumentsElement.getElementText();
            if (StringUtils.isEmpty(inputDocumentsText)) {
                addError(errors, "merge-document-no-input-documents", process, serviceTask, inputDocumentsElement, "'inputDocuments' must be defined");
            }

        } else {
            String problem;
            String description;
            // Zero and two or more elements both reach here. The error is attached to the task,
            // with a different problem code for each case.
            if (inputDocumentsElements.isEmpty()) {
                problem = "merge-document-no-input-documents";
                description = "'inputDocuments' must be defined";
            } else {
                problem = "merge-document-more-than-1-input-documents";
                description = "Only 1 'inputDocuments' must be defined";
            }
            addError(errors, problem, process, serviceTask, description);
        }
    }
}
