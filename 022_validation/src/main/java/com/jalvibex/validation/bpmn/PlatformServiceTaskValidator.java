package com.jalvibex.validation.bpmn;

import java.util.List;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.validation.ValidationError;

/**
 * Interface that defines a flowable platform specific service task validator.
 * These validators are organized under a single {@link com.jalvibex.validation.bpmn.impl.PlatformServiceTasksValidator} class.
 * 
 */
public interface PlatformServiceTaskValidator {

    /**
     * Delegate expression of the service tasks this validator is meant for.
     */
    String getDelegateExpression();

    /**
     * Reports problems by adding to errors.
     */
    void validate(BpmnModel bpmnModel, org.flowable.bpmn.model.Process process, ServiceTask serviceTask, List<ValidationError> errors);

}
