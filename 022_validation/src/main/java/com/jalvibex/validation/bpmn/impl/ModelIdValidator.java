/*
 * Reports an error for every flow element, artifact, pool and lane whose ID is null or fails a
 * pattern. executeValidation gathers elements from four sources and hands each to checkModelId.
 * checkModelId calls isValidId and picks an addError overload by whether the element is a
 * FlowElement. Artifacts are collected recursively from subprocesses at any depth.
 */
package com.jalvibex.validation.bpmn.impl;

import java.util.ArrayList;
import java.util.List;

import org.flowable.bpmn.model.Artifact;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.Lane;
import org.flowable.bpmn.model.Pool;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.SubProcess;
import org.flowable.validation.ValidationError;
import org.flowable.validation.validator.ProcessLevelValidator;

public class ModelIdValidator extends ProcessLevelValidator {

    /**
     * The first character must be a letter or underscore, and the rest word characters or hyphens.
     * "task-1" and "_a" pass, while "1task", "a.b" and the empty string fail.
     */
    private static final String MODEL_ID_REGEX = "^[a-zA-Z_][\\w\\d\\-]*$";

    @Override
    protected void executeValidation(BpmnModel bpmnModel, Process process, List<ValidationError> validationErrors) {
        for (FlowElement flowElement : process.getFlowElementMap().values()) {
            checkModelId(flowElement, process, validationErrors);
        }
        
        for (Artifact artifact : getAllArtifacts(process)) {
            checkModelId(artifact, process, validationErrors);
        }
        
        // Pools come from the whole model, not from this process. Each call therefore rechecks
        // every pool, and an invalid pool ID is reported again for each process validated.
        for (Pool pool : bpmnModel.getPools()) {
            checkModelId(pool, process, validationErrors);
        }
        
        for (Lane lane : process.getLanes()) {
            checkModelId(lane, process, validationErrors);
        }
    }

    /**
     * Copies the process's own artifacts into a new list so that list is not modified. It then
     * adds the artifacts of every subprocess through getNestedArtifacts.
     */
    protected List<Artifact> getAllArtifacts(Process process) {
        List<Artifact> artifacts = new ArrayList<>(process.getArtifacts());
        for (FlowElement flowElement : process.getFlowElements()) {
            if (flowElement instanceof SubProcess subProcess) {
                getNestedArtifacts(subProcess, artifacts);
            }
        }
        return artifacts;
    }

    /**
     * Appends into the caller's list rather than returning one, and recurses so subprocesses
     * nested at any depth contribute.
     */
    protected void getNestedArtifacts(SubProcess subProcess, List<Artifact> artifacts) {
        artifacts.addAll(subProcess.getArtifacts());

        for (FlowElement flowElement : subProcess.getFlowElements()) {
            if (flowElement instanceof SubProcess nestedSubProcess) {
                getNestedArtifacts(nestedSubProcess, artifacts);
            }
        }
    }

    protected void checkModelId(BaseElement baseElement, Process process, List<ValidationError> validationErrors) {
        if (!isValidId(baseElement.getId())) {
            // Flow elements use the element overload so the error is tied to the element. Other
            // elements pass only their ID, which may be null.
            if (baseElement instanceof FlowElement flowElement) {
                addError(validationErrors, "baseelement-id-not-valid", process, flowElement, "The format of the model id of this element is not valid.");
            } else {
                addError(validationErrors, "baseelement-id-not-valid", process, baseElement.getId(), "The format of the model id of this element is not valid.");
            }
        }
    }
    
    protected boolean isValidId(String id) {
        return id != null && id.matches(MODEL_ID_REGEX);
    }
}
