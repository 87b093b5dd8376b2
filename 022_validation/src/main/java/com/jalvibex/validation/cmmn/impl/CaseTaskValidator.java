/*
 * Reports an error for each case task in the given case that names no case definition, either as a
 * fixed reference or as an expression.
 */
package com.jalvibex.validation.cmmn.impl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CaseTask;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.validation.CaseValidationContext;
import org.flowable.cmmn.validation.validator.impl.CaseLevelValidator;

public class CaseTaskValidator extends CaseLevelValidator {

    @Override
    protected void executeValidation(CmmnModel model, Case caze, CaseValidationContext validationContext) {
        List<CaseTask> caseTasks = caze.findPlanItemDefinitionsOfType(CaseTask.class);
        for (CaseTask caseTask : caseTasks) {
            // Either value is enough on its own. The error is raised only when both are null or
            // empty, and the task is passed twice to addError.
            if (StringUtils.isEmpty(caseTask.getCaseRef()) && StringUtils.isEmpty(caseTask.getCaseRefExpression())) {
                validationContext.addError("case-task-missing-case-ref", caze, caseTask, caseTask, "Case task is missing a case definition reference");
            }
        }
    }
}
