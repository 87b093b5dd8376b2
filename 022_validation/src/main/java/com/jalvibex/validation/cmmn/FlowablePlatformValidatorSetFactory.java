/*
 * Builds the platform case ValidatorSet: ten validators are added directly, and ten service task
 * validators are grouped inside one PlatformServiceTasksValidator that
 * createPlatformServiceTasksValidator assembles. Each call builds a new set from new validator
 * instances, so sets returned by separate calls share no validator objects. A subclass can
 * override the protected creator method to change which service task validators join the composite
 * without touching the rest of the set.
 */
package com.jalvibex.validation.cmmn;

import com.jalvibex.validation.cmmn.impl.AbbyyServiceTaskValidator;
import com.jalvibex.validation.cmmn.impl.AgentServiceTaskValidator;
import com.jalvibex.validation.cmmn.impl.CasePageTaskAssignmentValidator;
import com.jalvibex.validation.cmmn.impl.CaseTaskValidator;
import com.jalvibex.validation.cmmn.impl.ConvertDocumentToPDFServiceTaskValidator;
import com.jalvibex.validation.cmmn.impl.CreateDocumentServiceTaskValidator;
import com.jalvibex.validation.cmmn.impl.DataObjectServiceTaskValidator;
import com.jalvibex.validation.cmmn.impl.GenerateDocumentServiceTaskValidator;
import com.jalvibex.validation.cmmn.impl.GenerateSequenceServiceTaskValidator;
import com.jalvibex.validation.cmmn.impl.HumanTaskAssignmentValidator;
import com.jalvibex.validation.cmmn.impl.HumanTaskDisallowedAssigneeValidator;
import com.jalvibex.validation.cmmn.impl.MailServiceTaskValidator;
import com.jalvibex.validation.cmmn.impl.MergeDocumentServiceTaskValidator;
import com.jalvibex.validation.cmmn.impl.ModelIdValidator;
import com.jalvibex.validation.cmmn.impl.PlanItemDefinitionIdValidator;
import com.jalvibex.validation.cmmn.impl.PlatformServiceTasksValidator;
import com.jalvibex.validation.cmmn.impl.ProcessTaskValidator;
import com.jalvibex.validation.cmmn.impl.ScriptTaskValidator;
import com.jalvibex.validation.cmmn.impl.ServiceRegistryServiceTaskValidator;
import com.jalvibex.validation.cmmn.impl.TimerEventListenerValidator;
import com.jalvibex.validation.cmmn.impl.TriggerIntentEvaluationServiceTaskValidator;

import org.flowable.cmmn.validation.validator.ValidatorSet;

/**
 * Factory to create the flowable platform case {@link ValidatorSet}, the CMMN counterpart of the
 * BPMN factory of the same name.
 */
public class FlowablePlatformValidatorSetFactory {

    /**
     * Public entry point; the test adds its result to a CaseValidatorImpl and expects a
     * generate-sequence problem, which comes from the composite rather than from a direct entry.
     */
    public ValidatorSet createFlowablePlatformValidatorSet() {
        ValidatorSet validatorSet = new ValidatorSet("flowable-cmmn-platform");

        validatorSet.addValidator(new PlanItemDefinitionIdValidator());
        validatorSet.addValidator(new ModelIdValidator());
        validatorSet.addValidator(new HumanTaskAssignmentValidator());
        validatorSet.addValidator(new HumanTaskDisallowedAssigneeValidator());
        validatorSet.addValidator(new CasePageTaskAssignmentValidator());
        validatorSet.addValidator(new MailServiceTaskValidator());
        validatorSet.addValidator(new ScriptTaskValidator());
        validatorSet.addValidator(new TimerEventListenerValidator());
        validatorSet.addValidator(new CaseTaskValidator());
        // Ten validators are added directly; with the composite below, the set gets eleven
        // entries.
        validatorSet.addValidator(new ProcessTaskValidator());

        // One composite entry for all platform service task validators, as in the BPMN set.
        validatorSet.addValidator(createPlatformServiceTasksValidator());

        return validatorSet;
    }

    /**
     * Protected so a subclass can add, drop or swap service task validators while the rest of the
     * set stays as built above; each call returns a new composite.
     */
    protected PlatformServiceTasksValidator createPlatformServiceTasksValidator() {
        PlatformServiceTasksValidator platformServiceTaskValidator = new PlatformServiceTasksValidator();
        platformServiceTaskValidator.addValidator(new CreateDocumentServiceTaskValidator());
        platformServiceTaskValidator.addValidator(new DataObjectServiceTaskValidator());
        platformServiceTaskValidator.addValidator(new GenerateDocumentServiceTaskValidator());
        platformServiceTaskValidator.addValidator(new MergeDocumentServiceTaskValidator());
        platformServiceTaskValidator.addValidator(new ConvertDocumentToPDFServiceTaskValidator());
        platformServiceTaskValidator.addValidator(new ServiceRegistryServiceTaskValidator());
        platformServiceTaskValidator.addValidator(new AgentServiceTaskValidator());
        platformServiceTaskValidator.addValidator(new TriggerIntentEvaluationServiceTaskValidator());
        platformServiceTaskValidator.addValidator(new AbbyyServiceTaskValidator());
        // Generate-sequence is registered only here; the test covers it with a task using
        // ${generateSequenceServiceTask} and no definition key.
        platformServiceTaskValidator.addValidator(new GenerateSequenceServiceTaskValidator());
        return platformServiceTaskValidator;
    }
}
