/*
 * Checks a service task bound to the platform Abbyy delegate for two required extension elements,
 * inputDocuments and skillId, and reports problems to the CaseValidationContext. validate inspects
 * each element name independently, so one task can collect errors for both. Each check reads the
 * list of extension elements stored under that name, falling back to an empty list when the name
 * is absent, and then branches on the list's size.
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

public class AbbyyServiceTaskValidator implements PlatformServiceTaskValidator {

    private static final String DELEGATE_EXPRESSION = "${flowablePlatformAbbyyService}";

    private static final String INPUT_DOCUMENTS = "inputDocuments";
    private static final String INPUT_SKILL_ID = "skillId";

    @Override
    public String getDelegateExpression() {
        return DELEGATE_EXPRESSION;
    }

    @Override
    public void validate(CmmnModel cmmnModel, Case caze, ServiceTask serviceTask,
            CaseValidationContext validationContext) {
        // getOrDefault with an empty list means an absent key and an empty list take the same
        // path, so the size tests below never see null.
        List<ExtensionElement> inputDocumentsElements = serviceTask.getExtensionElements().getOrDefault(INPUT_DOCUMENTS, Collections.emptyList());
        if (inputDocumentsElements.size() == 1) {
            ExtensionElement inputDocumentsElement = inputDocumentsElements.get(0);

            String inputDocumentsText = inputDocumentsElement.getElementText();
            // StringUtils.isEmpty is true for null or "", so element text of " " passes this
            // check.
            if (StringUtils.isEmpty(inputDocumentsText)) {
                validationContext.addError("abbyy-service-task-no-input-documents", caze, serviceTask,
                        inputDocumentsElement, "'" + INPUT_DOCUMENTS + "' must be defined");
            }

        } else if (inputDocumentsElements.isEmpty()) {
            String problem = "abbyy-service-task-no-input-documents";
            String description = "'" + INPUT_DOCUMENTS + "' must be defined";
            // With no element to point at, null is passed where the offending extension element
            // would go, so the error is tied only to the case and the service task.
            validationContext.addError(problem, caze, serviceTask, null, description);
        }

        List<ExtensionElement> skillIDExtensionElements = serviceTask.getExtensionElements().getOrDefault(INPUT_SKILL_ID, Collections.emptyList());
        if (skillIDExtensionElements.size() == 1) {
            ExtensionElement skillIdElement = skillIDExtensionElements.get(0);

            String skillId = skillIdElement.getElementText();
            if (StringUtils.isEmpty(skillId)) {
                validationContext.addError("abbyy-integration-no-id", caze, serviceTask,
                        skillIdElement, "'skillID' must be defined");
            }

        } else {
            // Zero elements and several elements get different problem codes. Zero reuses the code
            // used for blank text, so "abbyy-integration-no-id" covers both missing and empty. For
            // example, two skillId elements yield one more-than-1 error, and neither text is read.
            String problem;
            String description;
            if (skillIDExtensionElements.isEmpty()) {
                problem = "abbyy-integration-no-id";
                description = "'" + INPUT_SKILL_ID + "' must be defined";
            } else {
                problem = "abbyy-integration-more-than-1-skill-id";
                description = "Only 1 '" + INPUT_SKILL_ID + "' must be defined";
            }
            validationContext.addError(problem, caze, serviceTask, null, description);
        }

    }
}
