/*
 * Adds an error for every script service task in the case whose script is null or empty.
 */
package com.jalvibex.validation.cmmn.impl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ScriptServiceTask;
import org.flowable.cmmn.validation.CaseValidationContext;
import org.flowable.cmmn.validation.validator.impl.CaseLevelValidator;

/**
 * Provides validations for ScriptTasks in a Case model.
 */
public class ScriptTaskValidator extends CaseLevelValidator {

    @Override
    protected void executeValidation(CmmnModel model, Case caze, CaseValidationContext validationContext) {
        List<ScriptServiceTask> scriptTasks = caze.findPlanItemDefinitionsOfType(ScriptServiceTask.class);
        for (ScriptServiceTask scriptTask : scriptTasks) {
            String script = scriptTask.getScript();
            // Only absence is checked, so a script made of whitespace passes and nothing else
            // about the script is examined.
            if (StringUtils.isEmpty(script)) {
                validationContext.addError("script-task-no-script-set", caze, scriptTask, scriptTask, "No script provided for script task");
            }
        }
    }
}
