/*
 * Requires a service task to carry exactly one documentSourceFormat element and exactly one
 * documentContent element, each with non-empty text. The per-task validate runs the two checks one
 * after the other, each with the same one, zero or many branching, and adds the results to the
 * caller's errors list. The whole-model validate throws instead.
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

public class ConvertDocumentToPDFServiceTaskValidator extends ValidatorImpl implements PlatformServiceTaskValidator {

    private static final String DELEGATE_EXPRESSION = "${convertDocumentToPDFService}";
    // Fields
    private static final String DOCUMENT_SOURCE_FORMAT = "documentSourceFormat";
    private static final String DOCUMENT_CONTENT = "documentContent";

    @Override
    public void validate(final BpmnModel bpmnModel, final List<ValidationError> list) {
        // Whole-model validation is rejected, so this class only works when it is called once per
        // service task.
        throw new UnsupportedOperationException("This validator can only be used as a " + PlatformServiceTaskValidator.class);
    }

    @Override
    public String getDelegateExpression() {
        return DELEGATE_EXPRESSION;
    }

    @Override
    public void validate(final BpmnModel bpmnModel, final Process process, final ServiceTask serviceTask, final List<ValidationError> errors) {

        // Document source format
        List<ExtensionElement> documentSourceFormat = serviceTask.getExtensionElements().getOrDefault(DOCUMENT_SOURCE_FORMAT, Collections.emptyList());
        // With exactly one element, its text is checked only for presence. The value is never
        // parsed or compared against known formats.
        if (documentSourceFormat.size() == 1) {
            ExtensionElement mimeTypeExtensionElement = documentSourceFormat.get(0);
            String mimeType = mimeTypeExtensionElement.getElementText();
            // Null or "" fails the check, while text such as " " passes because isEmpty does not
            // trim.
            if (StringUtils.isEmpty(mimeType)) {
                addError(errors, "convert-document-to-pdf-no-document-source-format", process, serviceTask, mimeTypeExtensionElement, "'documentSourceFormat' must be defined");
            }

        } else {
            String problem;
            String description;
            // Zero elements reuse the problem key of an empty single element, so both cases appear
            // alike in the results. Two or more elements get their own key.
            if (documentSourceFormat.isEmpty()) {
                problem = "convert-document-to-pdf-no-document-source-format";
                description = "'documentSourceFormat' must be defined";

            } else {
                problem = "convert-document-to-pdf-more-than-1-document-source-format";
                description = "Only 1 'documentSourceFormat' must be defined";
            }
            // Passed without an extension element, since neither the zero case nor the several
            // case has one element to blame.
            addError(errors, problem, process, serviceTask, description);
        }

        // Document content
        List<ExtensionElement> documentContents = serviceTask.getExtensionElements().getOrDefault(DOCUMENT_CONTENT, Collections.emptyList());
        // Runs even when the format check has already failed, so a task missing both elements
        // collects two errors from one call.
        if (documentContents.size() == 1) {
            ExtensionElement contentExtensionElement = documentContents.get(0);
            String content = contentExtensionElement.getElementText();
            if (StringUtils.isEmpty(content)) {
                addError(errors, "convert-document-to-pdf-no-document-content", process, serviceTask, contentExtensionElement, "'documentContent' must be defined");
            }

        } else {
            String problem;
            String description;
            // The same branching as for the format: none reuses the empty-text key, and several
            // get the more-than-1 key.
            if (documentContents.isEmpty()) {
                problem = "convert-document-to-pdf-no-document-content";
                description = "'documentContent' must be defined";

            } else {
                problem = "convert-document-to-pdf-more-than-1-document-content";
                description = "Only 1 'documentContent' must be defined";
            }
            // As above, the error names only the process and the task.
            addError(errors, problem, process, serviceTask, description);
        }
    }
}
