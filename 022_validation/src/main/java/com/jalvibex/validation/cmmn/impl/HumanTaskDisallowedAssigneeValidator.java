/*
 * Checks the comma-separated task references in each human task's
 * "disallowed-assignee-completer-from-other-tasks" extension elements. Each reference is trimmed
 * and looked up in the case's plan model. A warning is raised when a reference names the task
 * itself, when no plan item definition with that id exists, or when it names something other than
 * a human task. All findings are warnings that share one problem code and differ only in their
 * message.
 */
package com.jalvibex.validation.cmmn.impl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.HumanTask;
import org.flowable.cmmn.model.PlanItemDefinition;
import org.flowable.cmmn.validation.CaseValidationContext;
import org.flowable.cmmn.validation.validator.impl.CaseLevelValidator;

public class HumanTaskDisallowedAssigneeValidator extends CaseLevelValidator {

    @Override
    protected void executeValidation(CmmnModel model, Case caze, CaseValidationContext validationContext) {
        List<HumanTask> humanTasks = caze.findPlanItemDefinitionsOfType(HumanTask.class);
        for (HumanTask humanTask : humanTasks) {

            // Uses `get` rather than `getOrDefault`, so an absent entry comes back as null, which
            // is handled on the next line.
            List<ExtensionElement> disallowedAssigneeTaskReferences = humanTask.getExtensionElements().get("disallowed-assignee-completer-from-other-tasks");
            if (disallowedAssigneeTaskReferences != null && !disallowedAssigneeTaskReferences.isEmpty()) {

                for (ExtensionElement disallowedAssigneeTaskReference : disallowedAssigneeTaskReferences) {

                    String elementText = disallowedAssigneeTaskReference.getElementText();
                    if (StringUtils.isNotEmpty(elementText)) {
                        // Splits the text into references. For example, "taskA, taskB" becomes
                        // "taskA" and "taskB" after trimming, and each one is checked separately.
                        String[] splittedElementText = elementText.split(",");
                        for (String taskReference : splittedElementText) {

                            String elementId = taskReference.trim();

                            // The self-reference warning does not stop processing, so the same id
                            // is still looked up below.
                            if (elementId.equals(humanTask.getId())) {
                                validationContext.addWarning("flowable-human-task-invalid-task-reference", caze, humanTask, humanTask, "User task references itself in the disallowed assignee configuration.");
                            }
                                
                            // The search starts at the case's plan model, so a referenced id is
                            // looked for in that stage and in the stages nested below it.
                            PlanItemDefinition planItemDefinition = caze.getPlanModel().findPlanItemDefinitionInStageOrDownwards(elementId);
                            if (planItemDefinition == null) {
                                validationContext.addWarning("flowable-human-task-invalid-task-reference", caze, humanTask, humanTask, "User task references another user task with id '"+elementId+"' in the disallowed assignees, which does not exist.");
                            } else if (!(planItemDefinition instanceof HumanTask)) {
                                validationContext.addWarning("flowable-human-task-invalid-task-reference", caze, humanTask, humanTask, "User task references another plan item with id '"+elementId+"' in the disallowed assignees, which is not a human task.");
                            }
                        }
                    }
                }
            }
        }

    }
}
