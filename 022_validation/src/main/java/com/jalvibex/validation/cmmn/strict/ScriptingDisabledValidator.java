/*
 * Rejects every script task in a case when scripting is disabled. It walks all script task
 * definitions under the case's plan model, nested stages included, and adds one error per task. A
 * case without a plan model produces no errors.
 */
package com.jalvibex.validation.cmmn.strict;

import java.util.List;

import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ScriptServiceTask;
import org.flowable.cmmn.model.Stage;
import org.flowable.cmmn.validation.CaseValidationContext;
import org.flowable.cmmn.validation.validator.impl.CaseLevelValidator;

public class ScriptingDisabledValidator extends CaseLevelValidator {

    @Override
    protected void executeValidation(CmmnModel cmmnModel, Case caze, CaseValidationContext validationContext) {
        Stage stage = caze.getPlanModel();
        if (stage != null) {
            
            List<ScriptServiceTask> scriptTaskList = stage.findPlanItemDefinitionsOfType(ScriptServiceTask.class, true);
            if (scriptTaskList != null && !scriptTaskList.isEmpty()) {
                for (ScriptServiceTask scriptServiceTask : scriptTaskList) {
                    // Each script task is reported as both the element and the source of its
                    // error, so errors can be traced to the individual task.
                    validationContext.addError(StrictCmmnProblems.PLAN_ITEM_DEFINITION_NOT_SUPPORTED, 
                        caze, scriptServiceTask, scriptServiceTask, "Plan item definition with script task type not supported");
                }
            }
        }
    }
}
