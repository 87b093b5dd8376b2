/*
 * Checks one service task's extension elements for an inputDocuments value and a skillId value,
 * and adds each problem found to the caller's errors list instead of throwing. Only the
 * four-argument validate does any work. The model-wide validate inherited from ValidatorImpl
 * always throws, so the class has to be driven one task at a time through the
 * PlatformServiceTaskValidator contract.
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

public class AbbyyServiceTaskValidator extends ValidatorImpl implements PlatformServiceTaskValidator {

    private static final String DELEGATE_EXPRESSION = "${flowablePlatformAbbyyService}";

    private static final String INPUT_DOCUMENTS = "inputDocuments";
    private static final String INPUT_SKILL_ID = "skillId";

    @Override
    public String getDelegateExpression() {
        return DELEGATE_EXPRESSION;
    }

    @Override
    public void validate(BpmnModel bpmnModel, Process process, ServiceTask serviceTask, List<ValidationError> errors) {
        // getOrDefault with an empty list turns an absent key into the zero-element case, so none
        // of the size checks below ever sees null.
        List<ExtensionElement> inputDocumentsElements = serviceTask.getExtensionElements().getOrDefault(INPUT_DOCUMENTS, Collections.emptyList());
        if (inputDocumentsElements.size() == 1) {
            ExtensionElement inputDocumentsElement = inputDocumentsElements.get(0);
            String inputDocumentsText = inputDocumentsElement.getElementText();
            // StringUtils.isEmpty is true only for null or "", so an element whose text is a
            // single space passes this check.
            if (StringUtils.isEmpty(inputDocumentsText)) {
                addError(errors, "abbyy-service-task-no-input-documents", process, serviceTask, inputDocumentsElement, "'inputDocuments' must be defined");
            }

        } else {
            // Reached for zero or for several inputDocuments elements; only the zero case is
            // reported here.
            if (inputDocumentsElements.isEmpty()) {
                addError(errors, "abbyy-service-task-no-input-documents", process, serviceTask, "'inputDocuments' must be defined");
            }
        }

        List<ExtensionElement> skillIDExtensionElements = serviceTask.getExtensionElements().getOrDefault(INPUT_SKILL_ID, Collections.emptyList());
        // skillId is handled in all three cases. One element is checked for text, while zero
        // elements and several elements each add one error below.
        if (skillIDExtensionElements.size() == 1) {
            ExtensionElement skillIdElement = skillIDExtensionElements.get(0);
            String skillId = skillIdElement.getElementText();
            if (StringUtils.isEmpty(skillId)) {
                addError(errors, "abbyy-integration-no-id", process, serviceTask, skillIdElement, "'skillID' must be defined");
            }

        } else {
            String problem;
            String description;
            if (skillIDExtensionElements.isEmpty()) {
                problem = "abbyy-integration-no-id";
                description = "'skillId' must be defined";

            } else {
                problem = "abbyy-integration-more-than-1-skill-id";
                description = "Only 1 'skillId' must be defined";
            }
            // The error is raised on the task alone, since neither branch has one element to point
            // at.
            addError(errors, problem, process, serviceTask, description);
        }
    }

    @Override
    public void validate(BpmnModel bpmnModel, List<ValidationError> errors) {
        // Whole-model validation is refused; callers must use the per-task validate, which
        // receives the process and task that this signature lacks.
        throw new UnsupportedOperationException("This validator can only be used as a " + PlatformServiceTaskValidator.class);
    }
}
