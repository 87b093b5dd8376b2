/*
 * Checks a service task bound to the document-to-PDF delegate for exactly one documentSourceFormat
 * and exactly one documentContent extension element, each with non-empty text. The two element
 * names are checked one after the other with the same pattern, so a task can collect an error from
 * each. Problems are added as errors on the CaseValidationContext passed in.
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

public class ConvertDocumentToPDFServiceTaskValidator implements PlatformServiceTaskValidator {

    private static final String DELEGATE_EXPRESSION = "${convertDocumentToPDFService}";

    private static final String DOCUMENT_SOURCE_FORMAT = "documentSourceFormat";
    private static final String DOCUMENT_CONTENT = "documentContent";

    @Override
    public String getDelegateExpression() {
        return DELEGATE_EXPRESSION;
    }

    @Override
    public void validate(CmmnModel cmmnModel, Case caze, ServiceTask serviceTask,
            CaseValidationContext validationContext) {
        // The name's list, or an empty list when the name is absent, decides the branch. Exactly
        // one element has its text checked, while zero or several elements get a count error.
        List<ExtensionElement> documentSourceFormat = serviceTask.getExtensionElements().getOrDefault(DOCUMENT_SOURCE_FORMAT, Collections.emptyList());
        if (documentSourceFormat.size() == 1) {
            ExtensionElement mimeTypeExtensionElement = documentSourceFormat.get(0);

            String mimeType = mimeTypeExtensionElement.getElementText();
            // Text of null or "" fails, while whitespace such as " " is not empty under
            // StringUtils.isEmpty and passes. This error points at the element itself.
            if (StringUtils.isEmpty(mimeType)) {
                validationContext.addError("convert-document-to-pdf-no-document-source-format", caze, serviceTask,
                        mimeTypeExtensionElement, "'" + DOCUMENT_SOURCE_FORMAT + "' must be defined");
            }

        } else {
            String problem;
            String description;
            // Zero elements reuse the blank-text problem code, so one code covers both missing and
            // empty. Several elements get their own code, and in both cases the service task is
            // given as the element.
            if (documentSourceFormat.isEmpty()) {
                problem = "convert-document-to-pdf-no-document-source-format";
                description = "'" + DOCUMENT_SOURCE_FORMAT + "' must be defined";
            } else {
                problem = "convert-document-to-pdf-more-than-1-document-source-format";
                description = "Only 1 '" + DOCUMENT_SOURCE_FORMAT + "' must be defined";
            }
            validationContext.addError(problem, caze, serviceTask, serviceTask, description);

        }

        List<ExtensionElement> documentContents = serviceTask.getExtensionElements().getOrDefault(DOCUMENT_CONTENT, Collections.emptyList());
        if (documentContents.size() == 1) {
            ExtensionElement contentExtensionElement = documentContents.get(0);

            String content = contentExtensionElement.getElementText();
            if (StringUtils.isEmpty(content)) {
                validationContext.addError("convert-document-to-pdf-no-document-content", caze, serviceTask,
                        contentExtensionElement, "'" + DOCUMENT_CONTENT + "' must be defined");
            }

        } else {
            String problem;
            String description;
            // For example, two documentContent elements produce one
            // convert-document-to-pdf-more-than-1-document-content error, and neither element's
            // text is read.
            if (documentContents.isEmpty()) {
                problem = "convert-document-to-pdf-no-document-content";
                description = "'" + DOCUMENT_CONTENT + "' must be defined";
            } else {
                problem = "convert-document-to-pdf-more-than-1-document-content";
                description = "Only 1 '" + DOCUMENT_CONTENT + "' must be defined";
            }
            validationContext.addError(problem, caze, serviceTask, serviceTask, description);

        }
    }
}
