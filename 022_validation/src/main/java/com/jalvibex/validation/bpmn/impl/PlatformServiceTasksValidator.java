package com.jalvibex.validation.bpmn.impl;

import com.jalvibex.validation.bpmn.PlatformServiceTaskValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.validation.ValidationError;
import org.flowable.validation.validator.ProcessLevelValidator;

/**
 * Runs the {@link PlatformServiceTaskValidator}s registered for the delegate expression of each
 * service task of a process, including tasks in sub processes.
 */
public class PlatformServiceTasksValidator extends ProcessLevelValidator {

    /**
     * Keyed by exact delegate expression text; each list runs in registration order.
     */
    protected final Map<String, List<PlatformServiceTaskValidator>> validators = new LinkedHashMap<>();

    @Override
    protected void executeValidation(BpmnModel bpmnModel, Process process, List<ValidationError> errors) {
        for (ServiceTask serviceTask : process.findFlowElementsOfType(ServiceTask.class)) {
            if ("delegateExpression".equals(serviceTask.getImplementationType()) && StringUtils.isNotEmpty(serviceTask.getImplementation())) {
                for (PlatformServiceTaskValidator validator : validators.getOrDefault(serviceTask.getImplementation(), Collections.emptyList())) {
                    validator.validate(bpmnModel, process, serviceTask, errors);
                }
            }
        }
    }

    public void addValidator(PlatformServiceTaskValidator validator) {
        validators.computeIfAbsent(validator.getDelegateExpression(), key -> new ArrayList<>()).add(validator);
    }
}
