package com.jalvibex.validation.bpmn.impl;

import java.util.List;
import java.util.Set;

import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.validation.ValidationError;
import org.flowable.validation.validator.impl.ServiceTaskValidator;

/**
 * Service task validation that also accepts the task types the platform runs, as the editor
 * converters write them. Any other unknown type is still reported.
 */
public class FlowablePlatformServiceTaskValidator extends ServiceTaskValidator {

    protected static final Set<String> PLATFORM_SERVICE_TASK_TYPES = Set.of("abbyy", "agent", "convert-document-to-pdf", "create-document",
            "data-object", "merge-document", "power-automate", "service-registry", "trigger-intent-evaluation");

    @Override
    protected void validateUnknownServiceTaskType(Process process, ServiceTask serviceTask, List<ValidationError> errors) {
        if (!PLATFORM_SERVICE_TASK_TYPES.contains(serviceTask.getType())) {
            super.validateUnknownServiceTaskType(process, serviceTask, errors);
        }
    }
}
