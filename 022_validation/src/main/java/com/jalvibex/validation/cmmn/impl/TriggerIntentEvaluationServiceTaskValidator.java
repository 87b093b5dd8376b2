/*
 * Applies to service tasks with the "${triggerIntentEvaluationServiceTask}" delegate expression.
 * It requires a caseInstanceId extension element on the task unless the plan model of the model's
 * primary case carries an agentmodel extension element.
 */
package com.jalvibex.validation.cmmn.impl;

import com.jalvibex.validation.cmmn.PlatformServiceTaskValidator;

import java.util.List;

import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.ServiceTask;
import org.flowable.cmmn.validation.CaseValidationContext;

public class TriggerIntentEvaluationServiceTaskValidator implements PlatformServiceTaskValidator {

    @Override
    public String getDelegateExpression() {
        return "${triggerIntentEvaluationServiceTask}";
    }

    @Override
    public void validate(CmmnModel cmmnModel, Case caze, ServiceTask serviceTask, CaseValidationContext validationContext) {
        // Reads the primary case rather than the case passed in, so the agentmodel check gives the
        // same answer for every case in the model.
        List<ExtensionElement> agentModelExtensions = cmmnModel.getPrimaryCase().getPlanModel().getExtensionElements()
                .get("agentmodel");

        if (agentModelExtensions == null || agentModelExtensions.isEmpty()) {
            List<ExtensionElement> caseInstanceId = serviceTask.getExtensionElements().get("caseInstanceId");

            // A null list and an empty list both count as missing, matching the agentmodel check
            // above.
            if (caseInstanceId == null || caseInstanceId.isEmpty()) {
                validationContext.addError("trigger-intent-evaluation-not-orchestrated-case", caze, serviceTask, serviceTask,
                        "The 'caseInstanceId' extension element is required when Task is in a non-AI orchestrated case");
            }
        }
    }
}
