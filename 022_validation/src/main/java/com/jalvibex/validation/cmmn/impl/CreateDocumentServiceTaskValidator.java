/*
 * Checks a service task bound to the create-document delegate for exactly one
 * outputDocumentMimeType and exactly one documentContent extension element, each carrying
 * non-empty text. Both names go through the same count-then-text pattern in turn, so a task
 * missing both gets two errors on the CaseValidationContext.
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

public class CreateDocumentServiceTaskValidator implements PlatformServiceTaskValidator {

    private static final String DELEGATE_EXPRESSION = "${createDocumentService}";

    private static final String OUTPUT_DOCUMENT_MIME_TYPE = "outputDocumentMimeType";
    private static final String DOCUMENT_CONTENT = "documentContent";

    @Override
    public String getDelegateExpression() {
        return DELEGATE_EXPRESSION;
    }

    @Override
    public void validate(CmmnModel cmmnModel, Case caze, ServiceTask serviceTask, CaseValidationContext validationContext) {
        // An absent name falls back to an empty list, so a missing key and an empty list both take
        // the count-error branch.
        List<ExtensionElement> mimeTypes = serviceTask.getExtensionElements().getOrDefault(OUTPUT_DOCUMENT_MIME_TYPE, Collections.emptyList());
        if (mimeTypes.size() == 1) {
            ExtensionElement mimeTypeExtensionElement = mimeTypes.get(0);

            String mimeType = mimeTypeExtensionElement.getElementText();
            // Only the single-element case reads text. Null or "" fails, while " " passes because
            // StringUtils.isEmpty does not trim.
            if (StringUtils.isEmpty(mimeType)) {
                validationContext.addError("create-document-no-mime-type", caze, serviceTask,
                        mimeTypeExtensionElement, "'" + OUTPUT_DOCUMENT_MIME_TYPE + "' must be defined");
            }

        } else {
            String problem;
            String description;
            // A missing element reuses "create-document-no-mime-type", the same code as blank
            // text, so consumers see one code for both. Three elements instead give the
            // more-than-1 code once.
            if (mimeTypes.isEmpty()) {
                problem = "create-document-no-mime-type";
                description = "'" + OUTPUT_DOCUMENT_MIME_TYPE + "' must be defined";
            } else {
                problem = "create-document-more-than-1-mime-type";
                description = "Only 1 '" + OUTPUT_DOCUMENT_MIME_TYPE + "' must be defined";
            }
            // The service task is passed as the element here, since with zero or several elements
            // there is no single one to point at.
            validationContext.addError(problem, caze, serviceTask, serviceTask, description);

        }

        List<ExtensionElement> documentContents = serviceTask.getExtensionElements().getOrDefault(DOCUMENT_CONTENT, Collections.emptyList());
        if (documentContents.size() == 1) {
            ExtensionElement contentExtensionElement = documentContents.get(0);

            String content = contentExtensionElement.getElementText();
            if (StringUtils.isEmpty(content)) {
                validationContext.addError("create-document-no-document-content", caze, serviceTask,
                        contentExtensionElement, "'" + DOCUMENT_CONTENT + "' must be defined");
            }

        } else {
            String problem;
            String description;
            // Same split for documentContent: zero elements reuse the blank-text code, and two or
            // more give create-document-more-than-1-document-content.
            if (documentContents.isEmpty()) {
                problem = "create-document-no-document-content";
                description = "'" + DOCUMENT_CONTENT + "' must be defined";
            } else {
                problem = "create-document-more-than-1-document-content";
                description = "Only 1 '" + DOCUMENT_CONTENT + "' must be defined";
            }
            validationContext.addError(problem, caze, serviceTask, serviceTask, description);
        }
    }
}
