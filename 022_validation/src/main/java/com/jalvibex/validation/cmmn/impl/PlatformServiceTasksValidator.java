package com.jalvibex.validation.cmmn.impl;

import com.jalvibex.validation.cmmn.PlatformServiceTaskValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ServiceTask;
import org.flowable.cmmn.validation.CaseValidationContext;
import org.flowable.cmmn.validation.validator.impl.CaseLevelValidator;

/**
 * Validator for the service tasks that are handled by the system,
 * and so provides implementations for the running service tasks.
 * <p/>
 * Specifically, the {@link ServiceTask} instances are evaluated via delegate expressions.
 * So this validation works via validators of {@link PlatformServiceTaskValidator} and the current implementation
 * works via delegate expressions.
 */
public class PlatformServiceTasksValidator extends CaseLevelValidator {

    /**
     * Keyed by exact delegate expression text; each list holds validators in registration order,
     * which is the order they run in.
     */
    protected final Map<String, List<PlatformServiceTaskValidator>> validators;

    public PlatformServiceTasksValidator() {
        // Starts empty, so no service task is checked until addValidator is called.
        this.validators = new LinkedHashMap<>();
    }

    @Override
    protected void executeValidation(CmmnModel model, Case caze, CaseValidationContext validationContext) {
        List<ServiceTask> serviceTasks = caze.findPlanItemDefinitionsOfType(ServiceTask.class);
        for (ServiceTask serviceTask : serviceTasks) {
            executeValidationForServiceTask(model, caze, serviceTask, validationContext);
        }
    }

    protected void executeValidationForServiceTask(CmmnModel model, Case caze, ServiceTask serviceTask, CaseValidationContext validationContext) {
        // Only delegate-expression tasks with a non-empty implementation are checked, and the
        // lookup needs the implementation to match the key character for character.
        if ("delegateExpression".equals(serviceTask.getImplementationType()) && StringUtils.isNotEmpty(serviceTask.getImplementation())) {
            List<PlatformServiceTaskValidator> serviceTaskValidators = this.validators.getOrDefault(serviceTask.getImplementation(), Collections.emptyList());
            for (PlatformServiceTaskValidator validator : serviceTaskValidators) {
                validator.validate(model, caze, serviceTask, validationContext);
            }
        }
    }

    public void addValidator(PlatformServiceTaskValidator validator) {
        // Validators returning the same expression share one list and all run for that task.
        this.validators.computeIfAbsent(validator.getDelegateExpression(), key -> new ArrayList<>()).add(validator);
    }

    /**
     * This is the live map, so changes made through it alter later validation.
     */
    public Map<String, List<PlatformServiceTaskValidator>> getValidators() {
        return validators;
    }
}
