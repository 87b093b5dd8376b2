/*
 * Requires a service task to have exactly one outputDocumentMimeType element and exactly one
 * documentContent element, each with non-empty text. The per-task validate checks the mime type
 * first and the content second, using the same one, zero or many branching for both, and adds each
 * problem to the caller's errors list. The whole-model validate always throws.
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

public class CreateDocumentServiceTaskValidator extends ValidatorImpl implements PlatformServiceTaskValidator {

    private static final String DELEGATE_EXPRESSION = "${createDocumentService}";
    // Fields
    private static final String OUTPUT_DOCUMENT_MIME_TYPE = "outputDocumentMimeType";
    private static final String DOCUMENT_CONTENT = "documentContent";

    @Override
    public void validate(final BpmnModel bpmnModel, final List<ValidationError> list) {
        // Only per-task validation is supported; this entry point exists to satisfy ValidatorImpl
        // and always throws.
        throw new UnsupportedOperationException("This validator can only be used as a " + PlatformServiceTaskValidator.class);
    }

    @Override
    public String getDelegateExpression() {
        return DELEGATE_EXPRESSION;
    }

    @Override
    public void validate(final BpmnModel bpmnModel, final Process process, final ServiceTask serviceTask, final List<ValidationError> errors) {

        // Output document mime type
        List<ExtensionElement> mimeTypes = serviceTask.getExtensionElements().getOrDefault(OUTPUT_DOCUMENT_MIME_TYPE, Collections.emptyList());
        // For a single element only the presence of text is checked; a value like "abc" is
        // accepted as a mime type.
        if (mimeTypes.size() == 1) {
            ExtensionElement mimeTypeExtensionElement = mimeTypes.get(0);
            String mimeType = mimeTypeExtensionElement.getElementText();
            // isEmpty is true for null or "", so whitespace-only text is not reported.
            if (StringUtils.isEmpty(mimeType)) {
                addError(errors, "create-document-no-mime-type", process, serviceTask, mimeTypeExtensionElement, "'outputDocumentMimeType' must be defined");
            }

        } else {
            String problem;
            String description;
            // A missing element and an empty one share the create-document-no-mime-type key, while
            // several elements get create-document-more-than-1-mime-type.
            if (mimeTypes.isEmpty()) {
                problem = "create-document-no-mime-type";
                description = "'outputDocumentMimeType' must be defined";

            } else {
                problem = "create-document-more-than-1-mime-type";
                description = "Only 1 'outputDocumentMimeType' must be defined";
            }
            // No element is passed, so the error points at the task as a whole.
            addError(errors, problem, process, serviceTask, description);
        }

        // Document content
        List<ExtensionElement> documentContents = serviceTask.getExtensionElements().getOrDefault(DOCUMENT_CONTENT, Collections.emptyList());
        // Checked regardless of the mime-type result, so one call can add up to two errors, one
        // per element kind.
        if (documentContents.size() == 1) {
            ExtensionElement contentExtensionElement = documentContents.get(0);
            String content = contentExtensionElement.getElementText();
            if (StringUtils.isEmpty(content)) {
                addError(errors, "create-document-no-document-content", process, serviceTask, contentExtensionElement, "'documentContent' must be defined");
            }

        } else {
            String problem;
            String description;
            // Zero elements reuse the empty-content key, and two or more are reported once with
            // the more-than-1 key.
            if (documentContents.isEmpty()) {
                problem = "create-document-no-document-content";
                description = "'documentContent' must be defined";

            } else {
                problem = "create-document-more-than-1-document-content";
                description = "Only 1 'documentContent' must be defined";
            }
            addError(errors, problem, process, serviceTask, description);
        }
    }
}
