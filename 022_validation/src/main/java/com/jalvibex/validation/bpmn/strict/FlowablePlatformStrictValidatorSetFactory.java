/*
 * Builds two named Flowable validator sets: an instance method for the element and listener
 * restrictions, and a static method for script tasks without inline script. Each call returns a
 * new set holding one validator.
 */
package com.jalvibex.validation.bpmn.strict;

import org.flowable.validation.validator.ValidatorSet;

public class FlowablePlatformStrictValidatorSetFactory {

    public ValidatorSet createFlowablePlatformStrictValidatorSet() {
        ValidatorSet validatorSet = new ValidatorSet("flowable-strict-platform");
        validatorSet.addValidator(new NotAllowedFlowElementValidator());

        return validatorSet;
    }

    public static ValidatorSet createFlowablePlatformScriptingDisabledValidatorSet() {
        ValidatorSet validatorSet = new ValidatorSet("flowable-strict-platform-scripting-disabled");
        validatorSet.addValidator(new ScriptingDisabledValidator());

        return validatorSet;
    }
}
