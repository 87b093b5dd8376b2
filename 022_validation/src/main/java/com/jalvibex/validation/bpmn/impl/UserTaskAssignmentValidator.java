/*
 * Warns about each user task in a process that has no assignee, no owner and no candidate users or
 * groups; the message says such a task can only be seen by administrators. A task with any one of
 * these four set is not flagged.
 */
package com.jalvibex.validation.bpmn.impl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.UserTask;
import org.flowable.validation.ValidationError;
import org.flowable.validation.validator.ProcessLevelValidator;

public class UserTaskAssignmentValidator extends ProcessLevelValidator {

    @Override
    protected void executeValidation(BpmnModel bpmnModel, Process process, List<ValidationError> validationErrors) {
        List<UserTask> userTasks = process.findFlowElementsOfType(UserTask.class);
        for (UserTask userTask : userTasks) {
            // Assignee and owner count as set only when non-empty. For example, an owner of ""
            // with empty candidate lists still triggers the warning.
            if (StringUtils.isEmpty(userTask.getAssignee())
                    && StringUtils.isEmpty(userTask.getOwner())
                    && userTask.getCandidateUsers().isEmpty()
                    && userTask.getCandidateGroups().isEmpty()) {

                addWarning(validationErrors,
                        "flowable-user-task-no-assignment-set",
                        process,
                        userTask,
                        "User task has no assignment set, and can only be seen by administrators");

            }
        }
    }

}
