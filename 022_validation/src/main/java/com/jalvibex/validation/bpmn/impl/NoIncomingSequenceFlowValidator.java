/*
 * Warns about elements that no sequence flow or one-way association targets: tasks, end events,
 * call activities, intermediate catch and throw events, and subprocesses that are not event
 * subprocesses. Target IDs are gathered per container. executeValidation collects them for the
 * process, and validateFlowElement recurses into each subprocess with that subprocess's own list.
 * An element is therefore matched only against flows and associations in the container that
 * directly holds it.
 */
package com.jalvibex.validation.bpmn.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.Artifact;
import org.flowable.bpmn.model.Association;
import org.flowable.bpmn.model.AssociationDirection;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.CallActivity;
import org.flowable.bpmn.model.EndEvent;
import org.flowable.bpmn.model.EventSubProcess;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowElementsContainer;
import org.flowable.bpmn.model.IntermediateCatchEvent;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.SubProcess;
import org.flowable.bpmn.model.Task;
import org.flowable.bpmn.model.ThrowEvent;
import org.flowable.validation.ValidationError;
import org.flowable.validation.validator.ProcessLevelValidator;

public class NoIncomingSequenceFlowValidator extends ProcessLevelValidator {

    @Override
    protected void executeValidation(BpmnModel bpmnModel, Process process, List<ValidationError> validationErrors) {
        // May hold duplicates; contains below scans it linearly.
        List<String> targetSequenceFlowElementIds = getTargetSequenceFlowElementIds(process);
        for (FlowElement flowElement : process.getFlowElements()) {
            validateFlowElement(flowElement, targetSequenceFlowElementIds, process, validationErrors, process);
        }
    }

    protected void validateFlowElement(FlowElement flowElement, List<String> targetSequenceFlowElementIds, FlowElementsContainer container, 
                    List<ValidationError> validationErrors, Process process) {

        // Other element kinds, such as start events and gateways, are never checked.
        if (flowElement instanceof Task || flowElement instanceof EndEvent || flowElement instanceof CallActivity 
                        || flowElement instanceof IntermediateCatchEvent || flowElement instanceof ThrowEvent) {
            verifyIncomingSequenceFlow(flowElement, targetSequenceFlowElementIds, container, validationErrors, process);

        } else if (flowElement instanceof SubProcess subProcess) {

            // Event subprocesses skip the check on themselves, but their contents are still
            // checked below.
            if (!(subProcess instanceof EventSubProcess)) {
                verifyIncomingSequenceFlow(subProcess, targetSequenceFlowElementIds, container, validationErrors, process);
            }

            // Only flows inside this subprocess count for its children. A flow in the parent that
            // targets an inner element does not clear that element's warning.
            List<String> subProcessTargetSequenceFlowElementIds = getTargetSequenceFlowElementIds(subProcess);
            for (FlowElement subFlowElement : subProcess.getFlowElements()) {
                validateFlowElement(subFlowElement, subProcessTargetSequenceFlowElementIds, subProcess, validationErrors, process);
            }
        }
    }

    protected void verifyIncomingSequenceFlow(FlowElement flowElement, List<String> targetSequenceFlowElementIds, 
                    FlowElementsContainer container, List<ValidationError> validationErrors, Process process) {

        // Matching is by exact ID equality. The list holds no null or empty IDs, so an element
        // with a null ID always gets the warning.
        if (!targetSequenceFlowElementIds.contains(flowElement.getId())) {
            addWarning(validationErrors, "flowable-no-incoming-sequence-flow", process, flowElement, "Element has no incoming sequence flow");
        }
    }

    protected List<String> getTargetSequenceFlowElementIds(FlowElementsContainer container) {
        List<String> targetSequenceFlowElementIds = new ArrayList<>();
        for (FlowElement containerElement : container.getFlowElements()) {
            // Flows whose targetRef is null or empty are skipped.
            if (containerElement instanceof SequenceFlow sequenceFlow && StringUtils.isNotEmpty(sequenceFlow.getTargetRef())) {
                targetSequenceFlowElementIds.add(sequenceFlow.getTargetRef());
            }
        }

        // Only associations with direction ONE count as incoming. Associations with any other
        // direction are ignored even if they point at the element.
        for (Artifact artifact : container.getArtifacts()) {
            if (artifact instanceof Association association && AssociationDirection.ONE.equals(association.getAssociationDirection()) 
                            && StringUtils.isNotEmpty(association.getTargetRef())) {
                targetSequenceFlowElementIds.add(association.getTargetRef());
            }
        }

        return targetSequenceFlowElementIds;
    }
}
