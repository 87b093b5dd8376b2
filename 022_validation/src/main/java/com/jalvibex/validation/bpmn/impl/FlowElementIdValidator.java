/*
 * Reports an error for top-level flow elements of a process that share an ID. It scans them once,
 * keeping a map from each ID to the first element seen with it.
 */
package com.jalvibex.validation.bpmn.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.Process;
import org.flowable.validation.ValidationError;
import org.flowable.validation.validator.ProcessLevelValidator;

public class FlowElementIdValidator extends ProcessLevelValidator {

    @Override
    protected void executeValidation(BpmnModel bpmnModel, Process process, List<ValidationError> validationErrors) {
        Collection<FlowElement> flowElements = process.getFlowElements();
        if (flowElements != null && flowElements.size() > 0) {
            Map<String, FlowElement> idToFlowElement = new HashMap<>();
            for (FlowElement flowElement : flowElements) {
                String id = flowElement.getId();
                // HashMap accepts a null key, so two elements without an ID also count as
                // duplicates.
                if (!idToFlowElement.containsKey(id)) {
                    idToFlowElement.put(flowElement.getId(), flowElement);
                } else {
                    // Double ID entry
                    addError(validationErrors, "flowelement-duplicate-id", process, flowElement, "This element has a duplicated model ID.");
                    // The first holder is reported again on every later clash. Three elements with
                    // ID "a" give four errors, and the first element appears in two of them.
                    addError(validationErrors, "flowelement-duplicate-id", process, idToFlowElement.get(id), "This element has a duplicated model ID.");
                }
            }
        }
    }
}
