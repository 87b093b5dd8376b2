/*
 * Adds an error for each process task in the case that names neither a process reference nor a
 * process reference expression.
 */
package com.jalvibex.validation.cmmn.impl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ProcessTask;
import org.flowable.cmmn.validation.CaseValidationContext;
import org.flowable.cmmn.validation.validator.impl.CaseLevelValidator;

/**
 * Provides validations for ProcessTasks in a Case model.
 */
public class ProcessTaskValidator extends CaseLevelValidator {

    @Override
    protected void executeValidation(CmmnModel model, Case caze, CaseValidationContext validationContext) {
        List<ProcessTask> processTasks = caze.findPlanItemDefinitionsOfType(ProcessTask.class);
        for (ProcessTask processTask : processTasks) {
            // isEmpty treats null and "" as missing but not blank text, so a reference of " "
            // passes; either field alone is enough to avoid the error.
            if (StringUtils.isEmpty(processTask.getProcessRef()) && StringUtils.isEmpty(processTask.getProcessRefExpression())) {
                validationContext.addError("process-task-missing-process-ref", caze, processTask, processTask, "Process task is missing a process definition reference");
            }
        }
    }
}
