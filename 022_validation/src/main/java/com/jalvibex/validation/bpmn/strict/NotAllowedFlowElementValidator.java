/*
 * Walks each BPMN process and reports forbidden constructs: business rule tasks, shell, camel and
 * mule service tasks, class-implemented or housekeeping delegate service tasks, and class-type
 * execution or task listeners. Checking starts with the process's own execution listeners and then
 * descends recursively through nested containers, passing each container down as the parent
 * reported with its children's errors. Every problem is appended to the shared error list and
 * checking goes on after a hit, so one element can produce several errors.
 */
package com.jalvibex.validation.bpmn.strict;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.BusinessRuleTask;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowElementsContainer;
import org.flowable.bpmn.model.FlowableListener;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.bpmn.model.UserTask;
import org.flowable.validation.ValidationError;
import org.flowable.validation.validator.ProcessLevelValidator;

/**
 * Reports flow elements, service task types and class based listeners that are not allowed to be used.
 */
public class NotAllowedFlowElementValidator extends ProcessLevelValidator {

    /**
     * Process-level listeners are checked under the process id first, because the recursion below
     * only sees listeners attached to flow elements.
     */
    @Override
    protected void executeValidation(BpmnModel bpmnModel, Process process, List<ValidationError> validationErrors) {
        validateForExecutionListeners(process.getId(), process.getExecutionListeners(), process, validationErrors);
        validateNotAllowedFlowElements(process.getFlowElements(), process, process, validationErrors);
    }

    /**
     * parentElement is the process at the top level and the enclosing container below it, so a
     * business rule task inside subprocess "sp1" is reported with sp1 as its container.
     */
    protected void validateNotAllowedFlowElements(Collection<FlowElement> flowElements, BaseElement parentElement, Process process,
            List<ValidationError> validationErrors) {

        // A null or empty collection ends this branch of the recursion.
        if (flowElements == null || flowElements.size() <= 0) {
            return;
        }

        for (FlowElement flowElement : flowElements) {

            // Listeners are checked for every element, containers included, before the type checks
            // that may skip the rest of the loop body.
            validateForExecutionListeners(flowElement.getId(), flowElement.getExecutionListeners(), process, validationErrors);

            // Containers are only descended into, with this element as the new parent, and the
            // continue skips the type checks below.
            if (flowElement instanceof FlowElementsContainer flowElementsContainer) {
                validateNotAllowedFlowElements(flowElementsContainer.getFlowElements(), flowElement, process, validationErrors);
                continue;
            }

            if (flowElement instanceof BusinessRuleTask) {
                addElementNotAllowedValidationError(flowElement, "business rule task", parentElement, validationErrors);
                continue;
            }

            if (flowElement instanceof ServiceTask serviceTask) {

                // These type checks do not continue, so a shell task whose implementation type is
                // also class yields two errors.
                if ("shell".equalsIgnoreCase(serviceTask.getType())) {
                    addElementNotAllowedValidationError(flowElement, "shell task", parentElement, validationErrors);
                } else if ("camel".equalsIgnoreCase(serviceTask.getType())) {
                    addElementNotAllowedValidationError(flowElement, "camel task", parentElement, validationErrors);
                } else if ("mule".equalsIgnoreCase(serviceTask.getType())) {
                    addElementNotAllowedValidationError(flowElement, "mule task", parentElement, validationErrors);
                }

                // The comparison ignores case, so "CLASS" is caught as well.
                if ("class".equalsIgnoreCase(serviceTask.getImplementationType())) {
                    addElementNotAllowedValidationError(flowElement, "Java service task", parentElement, validationErrors);
                    continue;
                }

                // Only this exact delegate expression, ignoring case, is rejected; adding a
                // trailing space or using any other expression lets the task pass.
                if ("delegateExpression".equalsIgnoreCase(serviceTask.getImplementationType())
                        && StringUtils.isNotEmpty(serviceTask.getImplementation()) && "${housekeepingServiceTask}".
                        equalsIgnoreCase(serviceTask.getImplementation())) {
                    addElementNotAllowedValidationError(flowElement, "housekeeping task", parentElement, validationErrors);
                    continue;
                }

            } else if (flowElement instanceof UserTask userTask) {

                // One error is added per class listener, so a user task with two such listeners is
                // reported twice under the same id.
                if (userTask.getTaskListeners() != null && !userTask.getTaskListeners().isEmpty()) {

                    for (FlowableListener listener : userTask.getTaskListeners()) {

                        if ("class".equalsIgnoreCase(listener.getImplementationType())) {
                            addTaskListenerValidationError(userTask.getId(), process, validationErrors);
                        }
                    }
                }
            }
        }

    }

    /**
     * Shared by the process and element checks; id is whatever the caller reports, the process id
     * or an element id, and each class listener adds its own error.
     */
    protected void validateForExecutionListeners(String id, List<FlowableListener> executionListeners, Process process, List<ValidationError> validationErrors) {

        if (executionListeners != null && !executionListeners.isEmpty()) {

            for (FlowableListener listener : executionListeners) {

                if ("class".equalsIgnoreCase(listener.getImplementationType())) {
                    addExecutionListenerValidationError(id, process, validationErrors);
                }
            }
        }
    }

    /**
     * type only changes the message text; every disallowed element kind shares the same problem
     * code.
     */
    protected void addElementNotAllowedValidationError(FlowElement flowElement, String type, BaseElement parentElement, List<ValidationError> validationErrors) {
        addError(validationErrors, StrictProblems.FLOW_ELEMENT_NOT_SUPPORTED, flowElement, parentElement,
                "The element " + flowElement.getId() + " with type " + type + " not supported ");
    }

    /**
     * Listener errors are reported against the process plus the element id, not against the
     * element and its container.
     */
    protected void addExecutionListenerValidationError(String id, Process process, List<ValidationError> validationErrors) {
        addError(validationErrors, StrictProblems.EXECUTION_LISTENER_NOT_ALLOWED, process, id,
                "The element " + id + " has an execution listener with type class which is not allowed");
    }

    protected void addTaskListenerValidationError(String id, Process process, List<ValidationError> validationErrors) {
        addError(validationErrors, StrictProblems.TASK_LISTENER_NOT_ALLOWED, process, id,
                "The element " + id + " has a task listener with type class which is not allowed");
    }
}
