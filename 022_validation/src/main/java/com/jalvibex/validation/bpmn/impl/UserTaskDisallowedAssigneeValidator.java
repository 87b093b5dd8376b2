/*
 * Checks the disallowed-assignee extension of each user task, which names other tasks as
 * comma-separated ids. It warns about each listed id that refers to the task itself, to no
 * element, or to an element that is not a user task. Every finding is a warning with the key
 * flowable-user-task-invalid-task-reference, and only the message tells the three cases apart.
 */
package com.jalvibex.validation.bpmn.impl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.UserTask;
import org.flowable.validation.ValidationError;
import org.flowable.validation.validator.ProcessLevelValidator;

public class UserTaskDisallowedAssigneeValidator extends ProcessLevelValidator {

    @Override
    protected void executeValidation(BpmnModel bpmnModel, Process process, List<ValidationError> validationErrors) {
        List<UserTask> userTasks = process.findFlowElementsOfType(UserTask.class);
        for (UserTask userTask : userTasks) {
            // A task may carry several such elements, and each one's text is split and checked on
            // its own. The lookup yields null when the extension is absent, which the next line
            // handles.
            List<ExtensionElement> disallowedAssigneeTaskReferences = userTask.getExtensionElements().get("disallowed-assignee-completer-from-other-tasks");
            if (disallowedAssigneeTaskReferences != null && !disallowedAssigneeTaskReferences.isEmpty()) {
                for (ExtensionElement disallowedAssigneeTaskReference : disallowedAssigneeTaskReferences) {
                    String elementText = disallowedAssigneeTaskReference.getElementText();
                    if (StringUtils.isNotEmpty(elementText)) {
                        // For example, "approve, review," splits into "approve" and " review".
                        // String.split drops the trailing empty string, so the final comma adds
                        // nothing, and trim then gives "review".
                        String[] splittedElementText = elementText.split(",");
                        for (String taskReference : splittedElementText) {
                            String elementId = taskReference.trim();

                            // A self-reference is warned about but not skipped. The lookup below
                            // then finds the task itself, which is a user task, so no second
                            // warning follows.
                            if (elementId.equals(userTask.getId())) {
                                addWarning(validationErrors,
                                        "flowable-user-task-invalid-task-reference",
                                        process,
                                        userTask,
                                        "User task references itself in the disallowed assignee configuration.");
                            }

                            // The true flag makes the lookup search nested elements too, so ids
                            // inside subprocesses are found.
                            FlowElement flowElement = process.getFlowElement(elementId, true);
                            if (flowElement == null) {
                                addWarning(validationErrors,
                                        "flowable-user-task-invalid-task-reference",
                                        process,
                                        userTask,
                                        "User task references another user task with id '" + elementId + "' in the disallowed assignees, "
                                                + "which does not exist.");

                            } else if (!(flowElement instanceof UserTask)) {
                                addWarning(validationErrors,
                                        "flowable-user-task-invalid-task-reference",
                                        process,
                                        userTask,
                                        "User task references an activity with id '" + elementId + "' in the disallowed assignees, "
                                                + "which is not a user task.");
                            }
                        }
                    }
                }

            }
        }
    }

}
