/*
 * Checks that a generate-document service task has exactly one template key extension element, and
 * that its text is not empty. The element is looked up under its camelCase name first, and then
 * under the all-lowercase name only if the camelCase name is absent. Problems are added to the
 * validation context as errors.
 */
package com.jalvibex.validation.cmmn.impl;

import com.jalvibex.validation.cmmn.PlatformServiceTaskValidator;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.ServiceTask;
import org.flowable.cmmn.validation.CaseValidationContext;

public class GenerateDocumentServiceTaskValidator implements PlatformServiceTaskValidator {

    private static final String DELEGATE_EXPRESSION = "${generateDocumentService}";
    private static final String TEMPLATE_KEY = "templateKey";

    @Override
    public String getDelegateExpression() {
        return DELEGATE_EXPRESSION;
    }

    @Override
    public void validate(CmmnModel cmmnModel, Case caze, ServiceTask serviceTask, CaseValidationContext validationContext) {
        // Both spellings are never merged. If the camelCase element is present, any lowercase
        // elements are ignored, so one of each still counts as a single key.
        List<ExtensionElement> templateKeys = serviceTask.getExtensionElements().getOrDefault(TEMPLATE_KEY, Collections.emptyList());
        if (templateKeys.isEmpty()) {
            templateKeys = serviceTask.getExtensionElements().getOrDefault(TEMPLATE_KEY.toLowerCase(Locale.ROOT), Collections.emptyList());
        }

        // With exactly one element, an empty text is reported against that element. The count
        // errors below are reported against the task itself.
        if (templateKeys.size() == 1) {
            ExtensionElement templateKey = templateKeys.get(0);
            String templateKeyValue = templateKey.getElementText();
            if (StringUtils.isEmpty(templateKeyValue)) {
                validationContext.addError("generate-document-no-template-key", caze, serviceTask, templateKey, "'" + TEMPLATE_KEY + "' must be defined");
            }

        } else {
            String problem;
            String description;
            if (templateKeys.isEmpty()) {
                problem = "generate-document-no-template-key";
                description = "'" + TEMPLATE_KEY + "' must be defined";
            } else {
                problem = "generate-document-more-than-1-template-key";
                description = "Only 1 '" + TEMPLATE_KEY + "' must be defined";
            }

            validationContext.addError(problem, caze, serviceTask, serviceTask, description);
        }
    }
}
