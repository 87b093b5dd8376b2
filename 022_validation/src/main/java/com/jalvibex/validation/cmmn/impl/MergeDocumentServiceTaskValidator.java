/*
 * Checks that a merge-document service task has exactly one `inputDocuments` extension element and
 * that its text is not empty. Errors are added to the validation context. An empty text is
 * reported against the element itself, while a missing element or more than one element is
 * reported against the task.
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

public class MergeDocumentServiceTaskValidator implements PlatformServiceTaskValidator {

    private static final String DELEGATE_EXPRESSION = "${mergeDocumentService}";
    private static final String INPUT_DOCUMENTS = "inputDocuments";

    @Override
    public String getDelegateExpression() {
        return DELEGATE_EXPRESSION;
    }

    @Override
    public void validate(CmmnModel cmmnModel, Case caze, ServiceTask serviceTask, CaseValidationContext validationContext) {
        List<ExtensionElement> inputDocumentsElements = serviceTask.getExtensionElements().getOrDefault(INPUT_DOCUMENTS, Collections.emptyList());
        // With exactly one element, only emptiness is checked; the content of the text is not
        // parsed here.
        if (inputDocumentsElements.size() == 1) {
            ExtensionElement inputDocumentsElement = inputDocumentsElements.get(0);
            String inputDocumentsText = inputDocumentsElement.getElementText();
            if (StringUtils.isEmpty(inputDocumentsText)) {
                validationContext.addError("merge-document-no-input-documents", caze, serviceTask, inputDocumentsElement, "'" + INPUT_DOCUMENTS + "' must be defined");
            }

        } else {
            String problem;
            String description;
            // The absent case reuses the empty-text error code, so callers see the same problem
            // whether the element is missing or blank.
            if (inputDocumentsElements.isEmpty()) {
                problem = "merge-document-no-input-documents";
                description = "'" + INPUT_DOCUMENTS + "' must be defined";
            } else {
                problem = "merge-document-more-than-1-input-documents";
                description = "Only 1 '" + INPUT_DOCUMENTS + "' must be defined";
            }

            validationContext.addError(problem, caze, serviceTask, serviceTask, description);
        }
    }
}
