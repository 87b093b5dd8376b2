/*
 * Rejects case models that hand control to Java classes, as a Flowable case-level validator that
 * runs once per case in the model. It first checks the case's own lifecycle listeners. It then
 * checks the plan model stage's listeners and walks every plan item definition found under that
 * stage, checking each one's listeners and, for non-script service tasks, the implementation type.
 * Each violation becomes a separate error in the shared validation context, so one model can yield
 * several errors.
 */
package com.jalvibex.validation.cmmn.strict;

import java.util.List;

import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CaseElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.FlowableListener;
import org.flowable.cmmn.model.PlanItemDefinition;
import org.flowable.cmmn.model.ScriptServiceTask;
import org.flowable.cmmn.model.ServiceTask;
import org.flowable.cmmn.model.Stage;
import org.flowable.cmmn.validation.CaseValidationContext;
import org.flowable.cmmn.validation.validator.impl.CaseLevelValidator;

public class NotAllowedPlanItemDefinitionValidator extends CaseLevelValidator {

    @Override
    protected void executeValidation(CmmnModel cmmnModel, Case caze, CaseValidationContext validationContext) {
        
        // The implementation type is compared case-insensitively, so "CLASS" and "Class" are
        // rejected as well. The error has no element of its own, so null is passed and the case is
        // used as the source.
        if (caze.getLifecycleListeners() != null && !caze.getLifecycleListeners().isEmpty()) {
            for (FlowableListener listener : caze.getLifecycleListeners()) {
                if ("class".equalsIgnoreCase(listener.getImplementationType())) {
                    validationContext.addError(StrictCmmnProblems.LIFECYCLE_LISTENER_NOT_ALLOWED, 
                        caze, null, caze, "Case with Java class lifecycle listener not supported");
                }
            }
        }
        
        Stage stage = caze.getPlanModel();
        if (stage != null) {
            
            // The plan model stage's own listeners are checked through the same helper before its
            // contained definitions.
            validateForLifecycleListeners(stage, stage.getLifecycleListeners(), caze, validationContext);
            
            // Passing true searches nested stages as well as this one. Nested stages are therefore
            // also visited as definitions, and their listeners are checked in the loop.
            List<PlanItemDefinition> planItemDefinitionList = stage.findPlanItemDefinitionsOfType(PlanItemDefinition.class, true);
            if (planItemDefinitionList != null && planItemDefinitionList.size() > 0) {
                for (PlanItemDefinition planItemDefinition : planItemDefinitionList) {
                    
                    validateForLifecycleListeners(planItemDefinition, planItemDefinition.getLifecycleListeners(), caze, validationContext);
                    
                    // This branch comes before the ServiceTask test so that script tasks never
                    // reach the "class" check. Script tasks are rejected only by the separate
                    // scripting-disabled validator.
                    if (planItemDefinition instanceof ScriptServiceTask) {
                        // script tasks are not checked by this validator
                        
                    } else if (planItemDefinition instanceof ServiceTask) {
                        ServiceTask serviceTask = (ServiceTask) planItemDefinition;
                        if ("class".equalsIgnoreCase(serviceTask.getImplementationType())) {
                            validationContext.addError(StrictCmmnProblems.PLAN_ITEM_DEFINITION_NOT_SUPPORTED, 
                                caze, planItemDefinition, planItemDefinition, "Plan item definition with Java class service task type not supported");
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The helper adds one error per "class" listener, so an element with two such listeners
     * reports two errors. Null and empty lists are skipped.
     */
    protected void validateForLifecycleListeners(CaseElement caseElement, List<FlowableListener> lifecyleListeners, 
            Case caze, CaseValidationContext validationContext) {
        
        if (lifecyleListeners != null && !lifecyleListeners.isEmpty()) {
            for (FlowableListener listener : lifecyleListeners) {
                if ("class".equalsIgnoreCase(listener.getImplementationType())) {
                    validationContext.addError(StrictCmmnProblems.LIFECYCLE_LISTENER_NOT_ALLOWED, 
                        caze, caseElement, caseElement, "Case element with Java class lifecycle listener not supported");
                }
            }
        }
    }
}
