/*
 * Contract for event-level BPMN checks: supports filters the events to check, and validate
 * receives the model, owning process, event and shared error list.
 */
package com.jalvibex.validation.bpmn;

import java.util.List;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.Event;
import org.flowable.validation.ValidationError;

public interface EventValidator {

    boolean supports(Event event);

    void validate(BpmnModel bpmnModel, org.flowable.bpmn.model.Process process, Event event, List<ValidationError> errors);
}
