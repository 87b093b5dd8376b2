/*
 * Warns about each human task in a case that has no assignee, no owner, no candidate users and no
 * candidate groups. Any one of these four settings is enough to avoid the warning. The result is a
 * warning, not an error.
 */
package com.jalvibex.validation.cmmn.impl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.HumanTask;
import org.flowable.cmmn.validation.CaseValidationContext;
import org.flowable.cmmn.validation.validator.impl.CaseLevelValidator;

public class HumanTaskAssignmentValidator extends CaseLevelValidator {

    @Override
    protected void executeValidation(CmmnModel model, Case caze, CaseValidationContext validationContext) {
        List<HumanTask> humanTasks = caze.findPlanItemDefinitionsOfType(HumanTask.class);
        for (HumanTask humanTask : humanTasks) {

            // All four must be empty together. For example, a task with only a candidate group set
            // passes.
            if (StringUtils.isEmpty(humanTask.getAssignee()) && StringUtils.isEmpty(humanTask.getOwner()) &&
                humanTask.getCandidateUsers().isEmpty() && humanTask.getCandidateGroups().isEmpty()) {

                validationContext.addWarning("human-task-no-assignment-set", caze, humanTask, humanTask, "Human task has no assignment set, and can only be seen by administrators");
            }
        }

    }
}
