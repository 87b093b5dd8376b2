/*
 * Sends each event of a process to a pluggable set of event validators, and every validator that
 * reports support for the event adds its findings to the shared error list. Validators must be
 * registered through addValidator before validation runs. With none registered, events are still
 * collected but nothing is reported.
 */
package com.jalvibex.validation.bpmn.impl;

import com.jalvibex.validation.bpmn.EventValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.Event;
import org.flowable.bpmn.model.Process;
import org.flowable.validation.ValidationError;
import org.flowable.validation.validator.ProcessLevelValidator;

public class PlatformEventsValidator extends ProcessLevelValidator {

    /**
     * Validators run in registration order for each event, and a validator added twice runs twice.
     */
    protected final Collection<EventValidator> validators = new ArrayList<>();

    @Override
    protected void executeValidation(BpmnModel bpmnModel, Process process, List<ValidationError> errors) {
        List<Event> events = process.findFlowElementsOfType(Event.class);
        for (Event event : events) {
            executeValidationForEvent(bpmnModel, process, event, errors);
        }
    }

    protected void executeValidationForEvent(BpmnModel bpmnModel, Process process, Event event, List<ValidationError> errors) {
        for (EventValidator validator : validators) {
            if (validator.supports(event)) {
                validator.validate(bpmnModel, process, event, errors);
            }
        }
    }

    public void addValidator(EventValidator validator) {
        validators.add(validator);
    }

    /**
     * Returns the live collection rather than a copy, so callers can change the registered set
     * directly.
     */
    public Collection<EventValidator> getValidators() {
        return validators;
    }
}
