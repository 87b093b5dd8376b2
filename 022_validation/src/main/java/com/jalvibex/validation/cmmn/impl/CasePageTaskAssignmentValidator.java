/*
 * Warns about each case page task in the given case that has no assignee, no owner, no candidate
 * users and no candidate groups.
 */
package com.jalvibex.validation.cmmn.impl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CasePageTask;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.validation.CaseValidationContext;
import org.flowable.cmmn.validation.validator.impl.CaseLevelValidator;

public class CasePageTaskAssignmentValidator extends CaseLevelValidator {

    @Override
    protected void executeValidation(CmmnModel model, Case caze, CaseValidationContext validationContext) {
        List<CasePageTask> casePageTasks = caze.findPlanItemDefinitionsOfType(CasePageTask.class);
        for (CasePageTask casePageTask : casePageTasks) {
            // All four must be absent for the warning, so one candidate group alone is enough to
            // pass. Assignee and owner go through StringUtils.isEmpty, so null and "" both count
            // as unset.
            if (StringUtils.isEmpty(casePageTask.getAssignee()) && StringUtils.isEmpty(casePageTask.getOwner())
                    && casePageTask.getCandidateUsers().isEmpty() && casePageTask.getCandidateGroups().isEmpty()) {
                validationContext.addWarning("case-page-task-no-assignment-set", caze, casePageTask, casePageTask, "Case page task has no assignment set, and can only be seen by administrators");
            }
        }
    }
}
