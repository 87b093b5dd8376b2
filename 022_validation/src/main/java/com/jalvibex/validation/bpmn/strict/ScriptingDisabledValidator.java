/*
 * Flags each script task in a process whose script text is null or empty, recording it both under
 * the strict unsupported-element code and under a missing-script code.
 */
package com.jalvibex.validation.bpmn.strict;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.ScriptTask;
import org.flowable.validation.ValidationError;
import org.flowable.validation.validator.ProcessLevelValidator;

/**
 * Reports script tasks that have no script content stored in the model.
 */
public class ScriptingDisabledValidator extends ProcessLevelValidator {

    @Override
    protected void executeValidation(BpmnModel bpmnModel, Process process, List<ValidationError> errors) {
        List<ScriptTask> scriptTasks = process.findFlowElementsOfType(ScriptTask.class);
        for (ScriptTask scriptTask : scriptTasks) {
            // isEmpty treats null and "" alike; a script of only whitespace is not empty and
            // passes.
            if (StringUtils.isEmpty(scriptTask.getScript())) {
                // The parent container is cast so it can be reported as the container; for a task
                // placed directly in the process this is the process itself.
                addError(errors, StrictProblems.FLOW_ELEMENT_NOT_SUPPORTED, scriptTask, (BaseElement) scriptTask.getParentContainer(), "The element " + scriptTask.getId() + " with type script task not supported ");
                // This second error uses a separate code, so each empty-script task yields two
                // errors.
                addError(errors, "flowable-scripttask-missing-script", process, scriptTask, "No script provided for script task");
            }
        }
    }
}
