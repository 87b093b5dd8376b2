/*
 * Builds a Flowable ValidatorSet named "flowable-platform" from newly created validator instances.
 * General checks are added to the set directly. Two composite validators follow, one for service
 * tasks and one for events, each filled by a protected helper method. A call-activity validator is
 * added last. Every call creates new objects, so sets returned by separate calls share no
 * validator instances.
 */
package com.jalvibex.validation.bpmn;

import com.jalvibex.validation.bpmn.impl.AbbyyServiceTaskValidator;
import com.jalvibex.validation.bpmn.impl.AgentServiceTaskValidator;
import com.jalvibex.validation.bpmn.impl.ConvertDocumentToPDFServiceTaskValidator;
import com.jalvibex.validation.bpmn.impl.CreateDocumentServiceTaskValidator;
import com.jalvibex.validation.bpmn.impl.DataObjectServiceTaskValidator;
import com.jalvibex.validation.bpmn.impl.ErrorIncomingParameterEventValidator;
import com.jalvibex.validation.bpmn.impl.FlowElementIdValidator;
import com.jalvibex.validation.bpmn.impl.GenerateDocumentServiceTaskValidator;
import com.jalvibex.validation.bpmn.impl.GenerateSequenceServiceTaskValidator;
import com.jalvibex.validation.bpmn.impl.HousekeepingServiceTaskValidator;
import com.jalvibex.validation.bpmn.impl.InitVariablesServiceTaskValidator;
import com.jalvibex.validation.bpmn.impl.MailServiceTaskValidator;
import com.jalvibex.validation.bpmn.impl.MergeDocumentServiceTaskValidator;
import com.jalvibex.validation.bpmn.impl.ModelIdValidator;
import com.jalvibex.validation.bpmn.impl.NoIncomingSequenceFlowValidator;
import com.jalvibex.validation.bpmn.impl.PlatformCallActivitiesValidator;
import com.jalvibex.validation.bpmn.impl.PlatformEventsValidator;
import com.jalvibex.validation.bpmn.impl.PlatformServiceTasksValidator;
import com.jalvibex.validation.bpmn.impl.ServiceRegistryServiceTaskValidator;
import com.jalvibex.validation.bpmn.impl.TriggerIntentEvaluationServiceTaskValidator;
import com.jalvibex.validation.bpmn.impl.UserTaskAssignmentValidator;
import com.jalvibex.validation.bpmn.impl.UserTaskDisallowedAssigneeValidator;

import org.flowable.validation.validator.ValidatorSet;

/**
 * Factory to create the flowable platform {@link ValidatorSet}.
 * 
 */
public class FlowablePlatformValidatorSetFactory {

    /**
     * Needs no prior setup and can be called repeatedly; each call returns an independent, fully
     * populated set.
     */
    public ValidatorSet createFlowablePlatformValidatorSet() {
        ValidatorSet validatorSet = new ValidatorSet("flowable-platform");

        // General
        validatorSet.addValidator(new FlowElementIdValidator());
        validatorSet.addValidator(new ModelIdValidator());
        validatorSet.addValidator(new UserTaskAssignmentValidator());
        validatorSet.addValidator(new UserTaskDisallowedAssigneeValidator());
        validatorSet.addValidator(new MailServiceTaskValidator());
        validatorSet.addValidator(new NoIncomingSequenceFlowValidator());

        // The helper returns the service-task composite already filled, and it is added here as a
        // single entry, so an overriding subclass decides exactly which service-task checks run.
        validatorSet.addValidator(createPlatformServiceTasksValidator());

        // Same pattern for events: the composite arrives populated from
        // createPlatformEventsValidator and is added as one validator.
        validatorSet.addValidator(createPlatformEventsValidator());

        validatorSet.addValidator(new PlatformCallActivitiesValidator());

        return validatorSet;
    }

    /**
     * Protected so a subclass can override it to add, drop or replace service-task validators
     * while keeping the rest of the set unchanged.
     */
    protected PlatformServiceTasksValidator createPlatformServiceTasksValidator() {
        PlatformServiceTasksValidator platformServiceTaskValidator = new PlatformServiceTasksValidator();
        // Twelve child validators are registered on the composite, one per platform service task
        // type; a validator for a further task type is registered alongside them here.
        platformServiceTaskValidator.addValidator(new CreateDocumentServiceTaskValidator());
        platformServiceTaskValidator.addValidator(new DataObjectServiceTaskValidator());
        platformServiceTaskValidator.addValidator(new GenerateDocumentServiceTaskValidator());
        platformServiceTaskValidator.addValidator(new InitVariablesServiceTaskValidator());
        platformServiceTaskValidator.addValidator(new MergeDocumentServiceTaskValidator());
        platformServiceTaskValidator.addValidator(new ConvertDocumentToPDFServiceTaskValidator());
        platformServiceTaskValidator.addValidator(new ServiceRegistryServiceTaskValidator());
        platformServiceTaskValidator.addValidator(new AgentServiceTaskValidator());
        platformServiceTaskValidator.addValidator(new TriggerIntentEvaluationServiceTaskValidator());
        platformServiceTaskValidator.addValidator(new AbbyyServiceTaskValidator());
        platformServiceTaskValidator.addValidator(new HousekeepingServiceTaskValidator());
        platformServiceTaskValidator.addValidator(new GenerateSequenceServiceTaskValidator());
        return platformServiceTaskValidator;
    }
    
    /**
     * Protected hook like the service-task helper; unless overridden, the returned composite holds
     * exactly one child, the error-event check.
     */
    protected PlatformEventsValidator createPlatformEventsValidator() {
        PlatformEventsValidator platformEventValidator = new PlatformEventsValidator();
        platformEventValidator.addValidator(new ErrorIncomingParameterEventValidator());
        return platformEventValidator;
    }

}
