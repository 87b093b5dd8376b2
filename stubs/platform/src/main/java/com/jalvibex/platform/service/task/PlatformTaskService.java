// Stands in for the runtime platform's PlatformTaskService.
package com.jalvibex.platform.service.task;

import java.util.HashMap;
import java.util.Map;

import org.flowable.cmmn.api.CmmnTaskService;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.api.scope.ScopeTypes;
import org.flowable.engine.TaskService;
import org.flowable.task.api.Task;

/**
 * Reads task variables and completes tasks with a form's values and outcome, on the engine that
 * created the task: the process engine, or the case engine for case tasks.
 */
public class PlatformTaskService {

    protected final TaskService taskService;
    protected final CmmnTaskService cmmnTaskService;

    public PlatformTaskService(TaskService taskService, CmmnTaskService cmmnTaskService) {
        this.taskService = taskService;
        this.cmmnTaskService = cmmnTaskService;
    }

    /**
     * The variables visible from the task: its local ones and those of its process or case.
     */
    public Map<String, Object> getTaskVariables(String taskId) {
        return isCaseTask(getTask(taskId)) ? cmmnTaskService.getVariables(taskId) : taskService.getVariables(taskId);
    }

    /**
     * Completes the task with the form values as variables; an outcome is stored as
     * form_&lt;form key, else task key&gt;_outcome, the name Flowable's form engine gives it.
     */
    public void completeTaskForm(String taskId, CompleteFormRepresentation form) {
        Task task = getTask(taskId);
        Map<String, Object> variables = new HashMap<>(form.getValues());
        if (form.getOutcome() != null) {
            String formKey = task.getFormKey() != null ? task.getFormKey() : task.getTaskDefinitionKey();
            variables.put("form_" + formKey + "_outcome", form.getOutcome());
        }
        if (isCaseTask(task)) {
            cmmnTaskService.complete(taskId, variables);
        } else {
            taskService.complete(taskId, variables);
        }
    }

    protected Task getTask(String taskId) {
        Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
        if (task == null) {
            throw new FlowableObjectNotFoundException("No task found with id " + taskId, Task.class);
        }
        return task;
    }

    protected boolean isCaseTask(Task task) {
        return ScopeTypes.CMMN.equals(task.getScopeType());
    }
}
