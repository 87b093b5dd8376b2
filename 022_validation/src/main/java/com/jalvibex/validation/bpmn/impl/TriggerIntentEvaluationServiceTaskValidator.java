/*
 * Requires a service task that uses the intent-evaluation trigger expression to carry exactly one
 * caseInstanceId extension element, and adds an error when the element is absent or repeated. Only
 * the per-task validate does work; the model-level one throws.
 */
package com.jalvibex.validation.bpmn.impl;

import com.jalvibex.validation.bpmn.PlatformServiceTaskValidator;

import java.util.List;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.validation.ValidationError;
import org.flowable.validation.validator.ValidatorImpl;

public class TriggerIntentEvaluationServiceTaskValidator extends ValidatorImpl implements PlatformServiceTaskValidator {

    @Override
    public String getDelegateExpression() {
        return "${triggerIntentEvaluationServiceTask}";
    }

    @Override
    public void validate(BpmnModel bpmnModel, Process process, ServiceTask serviceTask, List<ValidationError> errors) {
        // The map lookup returns null when the key is absent, hence the null check. The element's
        // content is never inspected, so an empty caseInstanceId element still passes.
        List<ExtensionElement> caseInstanceId = serviceTask.getExtensionElements().get("caseInstanceId");
        if (caseInstanceId != null && !caseInstanceId.isEmpty()) {
            // Three or more elements still give one error, not one per extra element.
            if (caseInstanceId.size() > 1) {
                addError(errors, "trigger-intent-evaluation-more-than-1-case-instance-id", process, serviceTask, serviceTask, "Only one 'caseInstanceId' extension element is allowed");
            }
        } else {
            addError(errors, "trigger-intent-evaluation-no-case-instance-id", process, serviceTask, serviceTask, "The 'caseInstanceId' extension element is required");
        }
    }

    @Override
    public void validate(BpmnModel bpmnModel, List<ValidationError> errors) {
        throw new UnsupportedOperationException("This validator can only be used as a " + PlatformServiceTaskValidator.class);
    }
}
