/*
 * Warns when an error start event or error boundary event maps the "error" source into a variable
 * without marking that mapping transient. supports accepts an event only if it has an error event
 * definition and is a start or boundary event. The four-argument validate does not recheck the
 * event type, so it relies on being called only for events that supports accepted. The model-level
 * validate always throws, so the class works only through the EventValidator contract.
 */
package com.jalvibex.validation.bpmn.impl;

import com.jalvibex.validation.bpmn.EventValidator;

import java.util.List;

import org.flowable.bpmn.model.BoundaryEvent;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ErrorEventDefinition;
import org.flowable.bpmn.model.Event;
import org.flowable.bpmn.model.IOParameter;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.validation.ValidationError;
import org.flowable.validation.validator.ValidatorImpl;

public class ErrorIncomingParameterEventValidator extends ValidatorImpl implements EventValidator {

    @Override
    public boolean supports(Event event) {
        boolean isErrorEvent = event.getEventDefinitions().stream()
            .anyMatch(ErrorEventDefinition.class::isInstance);
        if (isErrorEvent) {
            // Error events of any other kind, such as end or intermediate throw events, fall
            // through to false.
            return event instanceof StartEvent || event instanceof BoundaryEvent;
        }
        return false;
    }

    @Override
    public void validate(BpmnModel bpmnModel, Process process, Event event, List<ValidationError> errors) {
        List<IOParameter> inParameters = event.getInParameters();
        if (inParameters != null) {
            for (IOParameter parameter : inParameters) {
                // A null source fails the equals and is skipped. Each offending parameter adds its
                // own warning, so three such mappings give three warnings.
                if ("error".equals(parameter.getSource()) && !parameter.isTransient()) {
                    addWarning(errors, "error-incoming-error-parameter-not-transient", process, event, parameter,
                        "transient should be set to true when mapping error to target");
                }
            }
        }
    }

    @Override
    public void validate(BpmnModel bpmnModel, List<ValidationError> validationErrors) {
        throw new UnsupportedOperationException("This validator can only be used as an " + EventValidator.class);
    }
}
