/*
 * Flags each call activity in a process that has no called-element reference, adding the error
 * call-activity-no-called-element. As a process-level validator it is handed one process at a
 * time, so each process of a model is checked separately.
 */
package com.jalvibex.validation.bpmn.impl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.CallActivity;
import org.flowable.bpmn.model.Process;
import org.flowable.validation.ValidationError;
import org.flowable.validation.validator.ProcessLevelValidator;

public class PlatformCallActivitiesValidator extends ProcessLevelValidator {

    @Override
    protected void executeValidation(BpmnModel bpmnModel, Process process, List<ValidationError> errors) {

        // check if all required values are set
        List<CallActivity> callActivities = process.findFlowElementsOfType(CallActivity.class);
        for (CallActivity callActivity : callActivities) {
            // StringUtils.isEmpty treats both null and "" as missing, while a string of spaces
            // counts as set.
            if (StringUtils.isEmpty(callActivity.getCalledElement())) {
                addError(errors, "call-activity-no-called-element", process, callActivity, "Process reference must be defined");
            }
        }
    }

}
